/*
 * Immutable holder of one result string, exposed through getResult.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

/**
 * Wraps the JSON result of one execution as the "result" of the task's answer.
 */
public class ExecutionResponse {

    private final String result;

    public ExecutionResponse(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
