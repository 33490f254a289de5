/*
 * Checked exception that carries only a message; no constructor accepts a cause.
 */
package com.dorsadex.nlp.uima.workflow.model;

public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = -2969963646945171761L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
