package com.dorsadex.vds.local.service.exception;

/**
 * The exception thrown in case information about built model is not valid
 */
public class ModelInfoException extends Exception {

    /**
     * This is a checked exception; ModelDescriptionService rethrows it as SdkException.
     */
    public ModelInfoException(final String message) {
        super(message);
    }

    public ModelInfoException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

}
