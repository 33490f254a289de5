/*
 * Unchecked exception reporting that a called service could not be reached.
 */
package com.dorsadex.utils.rest;

import org.slf4j.helpers.MessageFormatter;

public class ServiceNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = -5492420237295303929L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }

    /**
     * Each '{}' is filled with the next arg through SLF4J formatting, so "'{}' is down" with
     * "auth" gives "'auth' is down".
     */
    public ServiceNotAvailableException(String messagePattern, Object... args) {
        super(MessageFormatter.arrayFormat(messagePattern, args).getMessage());
    }

}
