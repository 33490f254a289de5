/*
 * Mutable bean with getters and setters for the document text and a map of run parameters.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * Task payload of an "execution-task", read from JSON: the document to analyse and the parameters
 * of the run.
 */
public class ExecutionRequest {

    private String document;
    /**
     * Starts empty, so getParameters is non-null unless setParameters is given null; the setter
     * stores the map as passed, without copying.
     */
    private Map<String, Object> parameters = new HashMap<>();

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // The whole document text goes into the string, so the output grows with the document.
        return MoreObjects.toStringHelper(this)
                .add("document", document)
                .add("parameters", parameters)
                .toString();
    }
}
