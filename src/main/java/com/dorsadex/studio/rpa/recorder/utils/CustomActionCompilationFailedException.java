/*
 * A Groovy compilation failure whose message is that of the wrapped cause when there is one, and
 * Groovy's own message otherwise.
 */
package com.dorsadex.studio.rpa.recorder.utils;

import java.util.Optional;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.ProcessingUnit;

public class CustomActionCompilationFailedException extends CompilationFailedException {
    private final Throwable rootCause;

    public CustomActionCompilationFailedException(int phase, ProcessingUnit unit, Throwable cause) {
        super(phase, unit, cause);
        this.rootCause = cause;
    }

    public CustomActionCompilationFailedException(int phase, ProcessingUnit unit) {
        super(phase, unit);
        this.rootCause = null;
    }

    @Override
    public String getMessage() {
        // If the cause's message is null, map gives an empty Optional, so Groovy's message is used
        // as well.
        return Optional.ofNullable(rootCause)
                .map(Throwable::getMessage)
                .orElse(super.getMessage());
    }
}
