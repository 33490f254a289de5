/*
 * Bookkeeping for memory handed out to tasks: a task enters the pending map when it asks for
 * memory, moves to the running map with its allocated amount once granted, and leaves when it
 * releases it. Each move adjusts free in one shared State and recomputes used as total minus free.
 * The grant and release methods are synchronized with getTasksState, which copies both maps into
 * sorted lists on that same State and returns it.
 */
package com.dorsadex.nlp.uima.workflow.task.management;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryManagementMonitor {

    private static final Logger logger = LoggerFactory.getLogger(MemoryManagementMonitor.class);
    private State state;
    private Map<String, TaskState> pendingTasks = new ConcurrentHashMap<>();
    private Map<String, TaskState> runningTasks = new ConcurrentHashMap<>();

    MemoryManagementMonitor(int totalMemory) {
        this.state = new State(totalMemory);
    }

    /**
     * Not synchronized; it relies on the concurrent map. Records the request time that
     * updateMonitoredTask later logs as pending time.
     */
    void addMonitoredTask(String taskId, String taskName, int memoryRequested) {
        TaskState taskState = new TaskState(taskId, taskName, memoryRequested);
        pendingTasks.put(taskId, taskState);
    }

    /**
     * Expects taskId to have been added by addMonitoredTask first. Example: total 1000 and an
     * allocation of 300 leave free 700 and used 300.
     */
    synchronized void updateMonitoredTask(String taskId, int memoryAllocated) {
        TaskState taskState = pendingTasks.get(taskId);
        logger.debug("Task: {}, id: {} pending time: {}", taskState.name, taskId, Long.toString(System.currentTimeMillis() - taskState.startTime));
        taskState.memoryAllocated = memoryAllocated;
        runningTasks.put(taskId, taskState);
        pendingTasks.remove(taskId);

        state.memory.free -= memoryAllocated;
        state.memory.used = state.memory.total - state.memory.free;
    }

    /**
     * Gives back the amount recorded at grant time, not a size passed by a caller; with free 700
     * after a 300 grant, free returns to 1000 and used to 0.
     */
    synchronized void deleteTaskFromMonitoring(String taskId) {
        TaskState taskState = runningTasks.get(taskId);
        state.memory.free += taskState.memoryAllocated;
        state.memory.used = state.memory.total - state.memory.free;
        runningTasks.remove(taskId);
    }

    public synchronized State getTasksState() {
        // Sorts ascending by allocated memory; pending tasks have not been allocated anything yet,
        // so all of them compare as 0.
        state.pendingTasks = pendingTasks.values().stream().sorted(Comparator.comparing(MemoryManagementMonitor.TaskState::getMemoryAllocated)).collect(Collectors.toList());
        state.runningTasks = runningTasks.values().stream().sorted(Comparator.comparing(MemoryManagementMonitor.TaskState::getMemoryAllocated)).collect(Collectors.toList());
        // Returns the shared State, not a copy: its memory figures follow later grants and
        // releases, and its lists are replaced on the next call.
        return state;
    }

    public static class State {
        private Memory memory;
        private List<TaskState> pendingTasks = new ArrayList<>();
        private List<TaskState> runningTasks = new ArrayList<>();

        private State(int totalMemory) {
            this.memory = new Memory();
            memory.total = totalMemory;
            memory.free = totalMemory;
        }

        public List<TaskState> getPendingTasks() {
            return pendingTasks;
        }

        public List<TaskState> getRunningTasks() {
            return runningTasks;
        }

        public Memory getMemory() {
            return memory;
        }
    }

    public static class TaskState {
        private String name;
        private String id;
        private int memoryRequested;
        private int memoryAllocated;
        private long startTime;

        private TaskState(String taskId, String taskName, int memoryRequested) {
            this.id = taskId;
            this.name = taskName;
            this.memoryRequested = memoryRequested;
            this.startTime = System.currentTimeMillis();
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public int getMemoryRequested() {
            return memoryRequested;
        }

        public int getMemoryAllocated() {
            return memoryAllocated;
        }
    }

    public static class Memory {
        private int total;
        private volatile int used;
        private volatile int free;

        public int getTotal() {
            return total;
        }

        public int getUsed() {
            return used;
        }

        public int getFree() {
            return free;
        }
    }
}
