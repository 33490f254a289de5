/*
 * Carries either a plain message or a wrapped cause; as a RuntimeException it needs no throws
 * clause.
 */
package com.dorsadex.nlp.uima.util;

/**
 * Unchecked wrapper for a failure inside a block run under a lock, so that it passes through
 * the lock manager's Runnable.
 */
public class ExecutionInLockException extends RuntimeException {

    /**
     * Fixed serial version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public ExecutionInLockException(String message) {
        super(message);
    }

    public ExecutionInLockException(Throwable cause) {
        super(cause);
    }
}
