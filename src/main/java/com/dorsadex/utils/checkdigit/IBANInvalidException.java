package com.dorsadex.utils.checkdigit;

/**
 * Exception is thrown if IBAN is invalid.
 *
 */
public class IBANInvalidException extends Exception {

    public IBANInvalidException(String message) {
        super(message);
    }

    /**
     * Keeps the library exception as the cause so its stack trace survives.
     */
    public IBANInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
