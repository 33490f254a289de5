/*
 * Read-only holder for one explanation's active features, label, per-output scores and average
 * RMSE, created only through the nested Builder. Any field the builder never sets stays null,
 * including the boxed averageRMSE. The fields are final but hold the caller's list and map by
 * reference, so the contents of those collections can still change.
 */
package com.dorsadex.vds.nlp.component.explanation;

import java.util.List;
import java.util.Map;

public class ExplanationResultsInfo {

    private final List<String> activeFeatures;

    private final String label;

    private final Map<String, Double> outputScores;

    private final Double averageRMSE;

    /**
     * Copies the builder's references as they are at build time; later builder calls do not affect
     * this instance.
     */
    private ExplanationResultsInfo(Builder builder) {
        this.activeFeatures = builder.activeFeatures;
        this.outputScores = builder.outputScores;
        this.averageRMSE = builder.averageRMSE;
        this.label = builder.label;
    }

    public List<String> getActiveFeatures() {
        return activeFeatures;
    }

    public Map<String, Double> getOutputScores() {
        return outputScores;
    }

    public Double getAverageRMSE() {
        return averageRMSE;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A builder can be reused: each build() makes a new instance from its current values, and
     * those instances share any list or map passed in.
     */
    public static class Builder {
        private List<String> activeFeatures;

        private Map<String, Double> outputScores;

        private Double averageRMSE;

        private String label;

        public Builder activeFeatures(List<String> activeFeatures) {
            this.activeFeatures = activeFeatures;
            return this;
        }

        public Builder outputScores(Map<String, Double> outputScores) {
            this.outputScores = outputScores;
            return this;
        }

        public Builder averageRMSE(Double averageRMSE) {
            this.averageRMSE = averageRMSE;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public  ExplanationResultsInfo build() {
            return new ExplanationResultsInfo(this);
        }
    }
}
