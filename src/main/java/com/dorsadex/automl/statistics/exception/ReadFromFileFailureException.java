package com.dorsadex.automl.statistics.exception;

/**
 * Exception is designed to be thrown when any problems occur related to file read operation
 */
public class ReadFromFileFailureException extends RuntimeException {

    /**
     * Construct exception with custom context
     * @param message message to be built into exception description
     */
    public ReadFromFileFailureException(final String message) {
        // Carries only a message; the loader passes the original exception's message and drops its
        // cause.
        super(message);
    }

}
