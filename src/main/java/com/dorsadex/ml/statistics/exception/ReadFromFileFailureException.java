/*
 * Unchecked exception that carries only a message string.
 */
package com.dorsadex.ml.statistics.exception;

public class ReadFromFileFailureException extends RuntimeException {

    public ReadFromFileFailureException(String message) {
        super(message);
    }
}
