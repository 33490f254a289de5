/*
 * Holds an experiment id and its parameter map in final fields.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization;

import java.util.Map;

/**
 * One experiment to run: its id and the parameter values converted from a chosen point.
 */
public class ExperimentConfig {

    private final String id;

    private final Map<String, Object> parameters;

    public ExperimentConfig(String id, Map<String, Object> parameters) {
        this.id = id;
        // The map is stored as passed, not copied, so later changes to it are visible through
        // getParameters.
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
