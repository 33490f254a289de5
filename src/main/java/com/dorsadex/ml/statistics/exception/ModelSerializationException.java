/*
 * Unchecked exception built from either a message or a cause, never both.
 */
package com.dorsadex.ml.statistics.exception;

public class ModelSerializationException extends RuntimeException {

    public ModelSerializationException(String message) {
        super(message);
    }

    public ModelSerializationException(Throwable cause) {
        super(cause);
    }
}
