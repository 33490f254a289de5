/*
 * Holds one hyperparameter experiment: its id, the optimization iteration it belongs to, its
 * Parameters and a free-form map of settings for running it. Setters return this so that calls can
 * be chained.
 */
package com.dorsadex.vds.hpo.dto;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;

import java.util.Map;
import java.util.Objects;

/**
 * DTO for hypeparameter optimization experiments calculation
 */

public class HpoExperimentData {

    /**
     * Unique experiment id
     */
    private String id;

    /**
     * Iteration in HPO optimization cycle
     */
    private int iteration;

    /**
     * Experiment parameters
     */
    private Parameters parameters;

    /**
     * Parameters for calculating experiment
     */
    private Map<String, Object> experimentParameters;

    /**
     * Iteration starts at 0, and both parameter fields stay null until set.
     */
    public HpoExperimentData(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public HpoExperimentData setId(String id) {
        this.id = id;
        return this;
    }

    public int getIteration() {
        return iteration;
    }

    public HpoExperimentData setIteration(int iteration) {
        this.iteration = iteration;
        return this;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public HpoExperimentData setParameters(Parameters parameters) {
        this.parameters = parameters;
        return this;
    }

    public Map<String, Object> getExperimentParameters() {
        return experimentParameters;
    }

    public HpoExperimentData setExperimentParameters(Map<String, Object> experimentParameters) {
        this.experimentParameters = experimentParameters;
        return this;
    }

    /**
     * Equality and hash use the id alone, so a hash set keeps one entry per id whatever the
     * iteration or parameters. Changing the id through setId while the object is in such a set
     * breaks lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HpoExperimentData that = (HpoExperimentData) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
