/*
 * Does nothing when executed, so the executor simply completes its user task.
 */
package com.dorsadex.spa.core.workflow.task;

/**
 * Placeholder step that does nothing; used for branches that must hold a node (doNothing).
 */
public class EmptyTask extends BaseTask {

    @Override
    public void execute() {
        // nothing to do
    }
}
