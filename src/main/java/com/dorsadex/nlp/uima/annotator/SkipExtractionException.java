/*
 * Unchecked exception that carries only a message, so methods need not declare it.
 */
package com.dorsadex.nlp.uima.annotator;

public class SkipExtractionException extends RuntimeException {
    public SkipExtractionException(final String message) {
        super(message);
    }
}
