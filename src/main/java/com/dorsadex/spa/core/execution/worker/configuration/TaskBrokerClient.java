/*
 * Declares the two broker calls Feign implements: a GET that returns the next task and a POST that
 * sends a result as JSON. BepWorkerLauncher builds the client and treats a null nextTask as no
 * work.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

import feign.Headers;
import feign.RequestLine;

/**
 * Feign client for the task broker: the worker takes the next task (none when the broker answers
 * 204) and sends its result back.
 */
@Headers("Content-Type: application/json")
public interface TaskBrokerClient {

    @RequestLine("GET /tasks/next")
    TaskInput<Object> nextTask();

    @RequestLine("POST /results")
    void sendResult(TaskResult<?> result);
}
