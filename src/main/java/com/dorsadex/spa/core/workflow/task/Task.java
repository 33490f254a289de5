/*
 * Minimal contract for a workflow unit of work: one execute call.
 */
package com.dorsadex.spa.core.workflow.task;

public interface Task {
    void execute();
}
