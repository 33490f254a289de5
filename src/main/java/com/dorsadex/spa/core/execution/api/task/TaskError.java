/*
 * Carries a failure as two strings so it can be sent without the exception object itself. The from
 * factory fills them from a Throwable, and toString joins them as "type: message".
 */
package com.dorsadex.spa.core.execution.api.task;

/**
 * The error a failed task reports back: the exception class and its message.
 */
public class TaskError {

    private String type;
    private String message;

    public TaskError() {
    }

    public TaskError(String type, String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * The type is the fully qualified class name, such as java.lang.IllegalArgumentException.
     * getMessage can return null, and toString then prints "type: null".
     */
    public static TaskError from(Throwable throwable) {
        return new TaskError(throwable.getClass().getName(), throwable.getMessage());
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
