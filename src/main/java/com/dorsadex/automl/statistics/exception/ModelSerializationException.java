package com.dorsadex.automl.statistics.exception;

/**
 * Exception thrown when a model cannot be serialized
 */
public class ModelSerializationException extends RuntimeException {

    /**
     * Constructs exception with custom message
     * @param msg description of exception
     */
    public ModelSerializationException(final String msg) {
        super(msg);
    }

    /**
     * Constructs exception linked to another exception, that caused this exception to be thrown
     * @param t throwable instance, that caused this exception to be thrown
     */
    public ModelSerializationException(final Throwable t) {
        // Wraps the cause; per Throwable, the message then becomes the cause's toString().
        super(t);
    }

}
