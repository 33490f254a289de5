/*
 * Unchecked base exception for SDK failures; its three constructors pass a message, a cause or
 * both straight to RuntimeException, and other SDK exceptions extend it.
 */
package com.dorsadex.vds.sdk.api.exception;

/**
 * Unchecked exception thrown by SDK components when an operation cannot be completed.
 */
public class SdkException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
