/*
 * Checked exception that carries the Activiti Task of a failed step together with a text of error
 * details; toString shows them as the task's id and name followed by the details.
 */
package com.dorsadex.nlp.uima.workflow.executor;

import com.google.common.base.MoreObjects;

import org.activiti.engine.task.Task;

/**
 * Exception indicating about failed task.
 *
 */
public class FailedStepException extends Exception {

    /**
     * Task which fails
     */
    private final transient Task failedTask;
    /**
     * Details about error
     */
    private final String errorDetails;

    /**
     * No message or cause is passed to Exception, so getMessage returns null and the failure is
     * visible only through the getters and toString.
     */
    public FailedStepException(Task failedTask, final String errorDetails) {
        this.failedTask = failedTask;
        this.errorDetails = errorDetails;
    }

    public Task getFailedTask() {
        return failedTask;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    public String toString() {
        // Reads the id and name directly, so failedTask must be non-null when this is printed.
        return MoreObjects.toStringHelper(this)
                .add("task", failedTask.getId() + ": " + failedTask.getName())
                .add("errorDetails", errorDetails)
                .toString();
    }
}
