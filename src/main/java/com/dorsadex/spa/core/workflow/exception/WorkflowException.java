/*
 * Unchecked exception type for workflow failures. The local executor wraps an Error thrown by a
 * task in it, so that failure follows the normal task-error path.
 */
package com.dorsadex.spa.core.workflow.exception;

/**
 * Unchecked failure of composing, writing or running a workflow.
 */
public class WorkflowException extends RuntimeException {

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(Throwable cause) {
        super(cause);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
