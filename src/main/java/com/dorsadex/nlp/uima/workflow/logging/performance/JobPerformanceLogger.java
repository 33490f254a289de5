/*
 * Samples JVM heap use, process CPU load and heap occupancy around the latest garbage collection,
 * and writes each sample as one JSON line through the class logger. start() first registers this
 * object as both listener and filter on each garbage-collector MXBean that emits notifications,
 * then runs a daemon thread that logs a sample every 15 seconds until interrupted. stop()
 * interrupts that thread and writes one last sample. The GC callback and the sampling thread share
 * only the volatile gcInfo field: the callback overwrites it after each collection and
 * logPerformance reads it once.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobPerformanceLogger implements NotificationListener, NotificationFilter {

    private static final Logger logger = LoggerFactory.getLogger(JobPerformanceLogger.class);

    private static final Long SLEEP_INTERVAL = 15000L;
    /**
     * Integer divisor, so every MB figure is truncated toward zero.
     */
    private static final int MB = 1024 * 1024;
    /**
     * Pool names of the JVM's parallel collector; pools with any other name add nothing to the
     * sums, so under another collector the before/after GC figures come out as 0.
     */
    private static final List<String> HEAP_SPACES = Arrays.asList("PS Eden Space","PS Survivor Space","PS Old Gen");
    private static final String UNKNOWN_HOST_NAME = "unknown";

    private transient OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    private transient MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    /**
     * Set by start() and read by the loop inside that same thread; stop() interrupts whichever
     * thread it last held.
     */
    private transient Thread loggingThread;
    // value is used across multiple threads and needs to be visible to all of them
    private transient volatile GcInfo gcInfo;

    // number of cores that are available to the current process
    private transient int availableCPU = Runtime.getRuntime().availableProcessors();


    public void start() {
        addGcNotificationListener();

        loggingThread = new Thread(() -> {
            // Sleep clears the interrupt flag when it throws, so the catch below must set it again
            // or this check would never end the loop.
            while (!loggingThread.isInterrupted()) {
                try {
                    logPerformance();
                    Thread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });

        // Daemon, so an unstopped logger never keeps the JVM from exiting.
        loggingThread.setDaemon(true);
        loggingThread.start();
    }

    public void stop() {
        if (loggingThread != null) {
            loggingThread.interrupt();
        }
        // Runs on the caller's thread, so a final sample is written even if the loop was asleep or
        // start() was never called.
        logPerformance();
    }

    @Override
    public boolean isNotificationEnabled(Notification notification) {
        // Lets only GC notifications through, which keeps the CompositeData cast in
        // handleNotification valid.
        return notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        GarbageCollectionNotificationInfo gcInfoNotification  = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
        // No lock: the latest collection to finish wins, and readers see it because the field is
        // volatile.
        gcInfo = gcInfoNotification.getGcInfo();
    }

    private void logPerformance() {
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        // Read once into a local so the before and after figures below come from the same
        // collection.
        GcInfo latestGcInfo = gcInfo;

        JobPerformance jobPerformance = new JobPerformance()
                .setMarathonAppId(MarathonUtil.getAppId())
                .setMesosTaskId(MarathonUtil.getTaskId())
                .setJobName(MarathonUtil.getJobName())
                .setEgid(MarathonUtil.getEgid())
                .setCpuLimit(MarathonUtil.getCpus())
                .setHost(getHost())
                .setMemoryLimit((int) (Runtime.getRuntime().maxMemory() / MB))
                .setMemoryUsed((int) (heapMemoryUsage.getUsed() / MB));

        // Process CPU load is only exposed by the com.sun extension; on other beans cpuUsage is
        // left unset.
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            // The load is a 0..1 fraction of all cores; scaling by core count gives cores in use,
            // e.g. 0.1234 on 4 cores is 0.4936, rounded half-up to 0.49.
            double cpuUsage = BigDecimal.valueOf(availableCPU * replaceNanValueToZero(((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad()))
                    .setScale(2, RoundingMode.HALF_UP)
                    .doubleValue();

            jobPerformance.setCpuUsage(cpuUsage);
        }

        // Stays null until the first collection is reported, so early samples carry no GC fields.
        if (latestGcInfo != null) {
            jobPerformance.setMemoryUsedBeforeLatestGc(aggregateMemoryUsage(latestGcInfo.getMemoryUsageBeforeGc()));
            jobPerformance.setMemoryUsedAfterLatestGc(aggregateMemoryUsage(latestGcInfo.getMemoryUsageAfterGc()));
        }
        jobPerformance.setTimestamp(System.currentTimeMillis());

        logger.info(GsonUtils.GSON.toJson(jobPerformance));
    }

    private void addGcNotificationListener() {
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gcBean instanceof NotificationEmitter) {
                ((NotificationEmitter) gcBean).addNotificationListener(this, this, null);
            }
        }
    }

    private double replaceNanValueToZero(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0D;
        } else {
            return value;
        }
    }

    private int aggregateMemoryUsage(Map<String, MemoryUsage> memoryUsageMap) {
        // Bytes are summed before the single division, e.g. 300 MB plus two 0.6 MB pools gives
        // 301, not 300.
        return (int) (memoryUsageMap.entrySet().stream()
                .filter(entry -> HEAP_SPACES.contains(entry.getKey()))
                .mapToLong(entry -> entry.getValue().getUsed())
                .sum() / MB);
    }

    private String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return UNKNOWN_HOST_NAME;
        }
    }
}
