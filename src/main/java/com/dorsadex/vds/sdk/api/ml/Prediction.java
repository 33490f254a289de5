/*
 * Holds a classifier's per-label results, built through the nested builder, whose list (empty by
 * default) is stored as is rather than copied.
 */
package com.dorsadex.vds.sdk.api.ml;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one classifier prediction: a score for each label.
 */
@Api
@Experimental
public class Prediction {

    /**
     * The same list the builder held, so changes the caller makes to it after build show up here.
     */
    private final List<PredictionResult> results;

    private Prediction(Builder builder) {
        this.results = builder.results;
    }

    public List<PredictionResult> getResults() {
        return results;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private List<PredictionResult> results = new ArrayList<>();

        public Builder results(List<PredictionResult> results) {
            this.results = results;
            return this;
        }

        public Prediction build() {
            return new Prediction(this);
        }
    }
}
