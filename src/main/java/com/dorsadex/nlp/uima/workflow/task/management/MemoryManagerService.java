/*
 * Process-wide gate on memory for tasks, counted in semaphore permits that the log messages call
 * Mb. acquireMemory registers the task as pending, blocks on the semaphore until enough permits
 * are free, then marks it running; releaseMemory returns the permits and drops the task from the
 * monitor. The single instance is created lazily, sized by getAvailableMemory.
 */
package com.dorsadex.nlp.uima.workflow.task.management;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryManagerService {

    private static final Logger logger = LoggerFactory.getLogger(MemoryManagerService.class);
    private static final String MESOS_MEMORY_AVAILABLE = "MARATHON_APP_RESOURCE_MEM";
    private static final int MB = 1024 * 1024;
    private static final double MAX_MEMORY_RATIO = 0.9;
    /**
     * Set only inside getInstance, after the instance is created; both acquire and release clamp
     * sizes to it.
     */
    private static int totalMemorySize;
    private static volatile MemoryManagerService instance;

    private MemoryManagementMonitor memoryManagementMonitor;
    private Semaphore semaphore;

    private MemoryManagerService(int memorySize) {
        this.semaphore = new Semaphore(memorySize);
        this.memoryManagementMonitor = new MemoryManagementMonitor(memorySize);
    }

    public void acquireMemory(int size, String taskName, String taskId) throws InterruptedException {
        logger.debug("Trying to acquire {} Mb memory for task: {}, id: {}. Total available memory: {} Mb", size, taskName, taskId, semaphore.availablePermits());
        memoryManagementMonitor.addMonitoredTask(taskId, taskName, size);
        // A request above the total could never be met by the semaphore, so it is cut to the total
        // and waits for all permits instead.
        if (size > totalMemorySize) {
            logger.warn("Task try to acquire memory greater than available in the system! Force acquiring max available system memory: {}!", totalMemorySize);
            size = totalMemorySize;
        }
        // Blocks until size permits are free; meanwhile the task sits in the monitor's pending
        // map.
        semaphore.acquire(size);
        memoryManagementMonitor.updateMonitoredTask(taskId, size);
        logger.debug("Successfully acquired {} Mb memory for task: {}, id: {}. Total available memory: {} Mb", size, taskName, taskId, semaphore.availablePermits());
    }

    public void releaseMemory(int size, String taskName, String taskId) {
        logger.debug("Releasing {} Mb memory for task: {}, id: {}. Total available memory: {} Mb", size, taskName, taskId, semaphore.availablePermits());
        if (size > totalMemorySize) {
            logger.warn("Task try to release memory greater than available in the system! Force releasing max available system memory: {}!", totalMemorySize);
            size = totalMemorySize;
        }
        semaphore.release(size);
        // The monitor frees the amount it recorded when the task was granted, whatever size is
        // passed here.
        memoryManagementMonitor.deleteTaskFromMonitoring(taskId);
        logger.debug("Successfully released {} Mb memory for task: {}, id: {}. Total available memory: {} Mb", size, taskName, taskId, semaphore.availablePermits());
    }

    public static MemoryManagerService getInstance() {
        // Double-checked locking on a volatile field
        MemoryManagerService localInstance = instance;
        if (localInstance == null) {
            synchronized (MemoryManagerService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    int memory = getAvailableMemory();
                    logger.debug("Initializing MemoryManager with available memory size: {}", memory);
                    localInstance = new MemoryManagerService(memory);
                    instance = localInstance;
                    totalMemorySize = memory;
                }
            }
        }
        return localInstance;
    }

    public static int getAvailableMemory() {
        String memory = System.getenv(MESOS_MEMORY_AVAILABLE);
        if (memory != null && !memory.isEmpty()) {
            // A value such as "2048.5" is parsed as a double and truncated to 2048.
            return Double.valueOf(memory).intValue();
        } else {
            // Fallback of 90% of the JVM's maximum heap in megabytes, e.g. a 4 GiB heap gives
            // 4294967296 * 0.9 / 1048576 = 3686.4, truncated to 3686.
            return (int) (Runtime.getRuntime().maxMemory() * MAX_MEMORY_RATIO / MB);
        }
    }

    public MemoryManagementMonitor.State getMemoryManagementState() {
        return memoryManagementMonitor.getTasksState();
    }
}
