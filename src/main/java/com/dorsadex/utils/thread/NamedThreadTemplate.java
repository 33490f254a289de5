package com.dorsadex.utils.thread;

/**
 * <p>
 * Utility class that guarantees that thread name is reverted to it`s initial value if
 * an exception is thrown while executing a Runnable
 * </p>
 */
public class NamedThreadTemplate {
    public static void executeWithNamedThread(String namedThread, Runnable runnable) {
        // Read before renaming, so the finally block can restore it even when run() throws.
        String initialName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName(namedThread);
            runnable.run();
        } finally {
            Thread.currentThread().setName(initialName);
        }
    }
}
