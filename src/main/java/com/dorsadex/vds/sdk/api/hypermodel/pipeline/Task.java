package com.dorsadex.vds.sdk.api.hypermodel.pipeline;

/**
 * Task. Core block we use to build a {@link Pipeline}.
 */
public interface Task {
    /**
     * Executes the task.
     */
    void execute();
}
