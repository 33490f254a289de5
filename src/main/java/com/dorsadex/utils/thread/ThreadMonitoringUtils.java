/*
 * Measures the heap bytes the calling thread allocates while a Runnable runs. It reads the
 * per-thread counter from the platform ThreadMXBean before and after, and passes the difference to
 * a callback.
 */
package com.dorsadex.utils.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.function.Consumer;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utils for making operations that are related with threads.
 * </p>
 */
public class ThreadMonitoringUtils {
    private static final Logger logger = LoggerFactory.getLogger(ThreadMonitoringUtils.class);

    public static void executeWithAllocatedMemoryCallback(Runnable runnable,
                                                          Consumer<Long> allocatedMemoryCallback) {
        long threadMemoryAllocatedBefore = getCurrentThreadAllocatedBytes();
        runnable.run();
        long threadMemoryAllocatedAfter = getCurrentThreadAllocatedBytes();
        // This line is not reached if the runnable throws, so the callback only sees completed
        // runs; for example, readings of 1000 and 1500 give 500.
        allocatedMemoryCallback.accept(threadMemoryAllocatedAfter - threadMemoryAllocatedBefore);
    }

    // getThreadAllocatedBytes() is invoked reflectively; returns 0 if it is unavailable
    public static long getCurrentThreadAllocatedBytes() {
        long result = 0L;
        try {
            ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
            long currentThreadId = Thread.currentThread().getId();
            result = (Long) MethodUtils.invokeMethod(threadMxBean, "getThreadAllocatedBytes", currentThreadId);
        } catch (Exception e) {
            // Any failure, including a missing method or a null result that fails unboxing, is
            // logged and swallowed, so the reading is 0.
            logger.error("Failed to retrieve allocated bytes value", e);
        }
        return result;
    }
}
