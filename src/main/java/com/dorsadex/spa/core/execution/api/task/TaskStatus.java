/*
 * Outcome states of a task. The TaskResult factories set only SUCCESS and FAILED.
 */
package com.dorsadex.spa.core.execution.api.task;

public enum TaskStatus {
    SUCCESS,
    FAILED,
    EXPIRED
}
