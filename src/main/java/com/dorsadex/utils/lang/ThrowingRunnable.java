/*
 * A Runnable-like action whose run may throw the checked exception type T.
 */
package com.dorsadex.utils.lang;

public interface ThrowingRunnable<T extends Throwable> {
    void run() throws T;
}
