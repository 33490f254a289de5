/*
 * Contract between a workflow runner and the component that runs its tasks. start and
 * processExistingTasks feed work in, stop ends it, and the other methods report the outcome.
 */
package com.dorsadex.spa.core.workflow.execution;

import java.util.concurrent.TimeUnit;

import org.activiti.engine.task.Task;

/**
 * Runs the tasks of the processes of one engine: it picks up each user task the engine creates,
 * runs the task class named in it and completes it. Used by {@link WorkflowExecutor}.
 */
public interface ExecutionService {

    /**
     * Starts listening for the tasks the engine creates.
     */
    void start();

    /**
     * Runs the tasks that already exist and were not started yet (a resumed process).
     */
    void processExistingTasks();

    /**
     * Stops taking tasks and interrupts the running ones.
     */
    void stop();

    /**
     * Waits up to the timeout for running tasks to end and returns true when they did. In the
     * local implementation the pool terminates only after stop.
     */
    boolean waitForTaskCompletion(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * The task that failed and stopped the process, or null.
     */
    Task getFailedTask();

    /**
     * The exception recorded together with getFailedTask, or null.
     */
    Exception getFailedTaskException();
}
