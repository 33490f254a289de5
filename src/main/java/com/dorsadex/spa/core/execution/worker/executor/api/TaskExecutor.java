/*
 * Runs a task and returns its result; the input and output data types are generic.
 */
package com.dorsadex.spa.core.execution.worker.executor.api;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

public interface TaskExecutor<I, O> {

    TaskResult<O> execute(TaskInput<I> taskInput);
}
