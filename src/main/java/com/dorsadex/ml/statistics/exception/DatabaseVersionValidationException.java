/*
 * Checked exception whose four constructors pass an optional message and an optional cause
 * unchanged to Exception, so callers must declare or catch it.
 */
package com.dorsadex.ml.statistics.exception;

public class DatabaseVersionValidationException extends Exception {

    public DatabaseVersionValidationException () {
        super();
    }

    public DatabaseVersionValidationException (Throwable e) {
        super(e);
    }

    public DatabaseVersionValidationException (String message) {
        super(message);
    }

    public DatabaseVersionValidationException (String message, Throwable e) {
        super(message, e);
    }
}
