package com.dorsadex.utils.rest;

import org.slf4j.helpers.MessageFormatter;

/**
 * Common exception for failures.
 *
 */
public class UnsuccessfulOperationException extends Exception {

    private static final long serialVersionUID = -1636986201809214675L;

    /**
     * Inits exception with message.
     *
     * @param message message.
     */
    public UnsuccessfulOperationException(String message) {
        super(message);
    }

    /**
     * Initializes exception with custom message and cause.
     *
     * @param message exception message.
     * @param cause   exception cause.
     */
    public UnsuccessfulOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Initializes exception with custom message pattern. (like log4j - uses '{}' symbol)
     *
     * @param messagePattern exception message pattern.
     * @param args           variable arguments.
     */
    public UnsuccessfulOperationException(String messagePattern, Object... args) {
        // A call with only a message resolves to the (message) constructor, and a single Throwable
        // argument resolves to (message, cause), since non-varargs overloads win. Arguments with
        // no matching placeholder do not appear in the message.
        super(MessageFormatter.arrayFormat(messagePattern, args).getMessage());
    }
}
