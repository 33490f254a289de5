/*
 * Immutable score record built only through Builder. Builder fields start as a null componentId, a
 * null featureHash and a score of 0.0, and build copies whatever was set.
 */
package com.dorsadex.automl.search.heuristic;

/**
 * The score a feature selection heuristic gave a feature extractor (componentId), or one feature
 * of it (featureHash).
 */
public class HeuristicResult {

    private final String componentId;
    /**
     * Boxed so it stays null when only a component is scored; the builder setter takes a
     * primitive, so calling it always sets a value.
     */
    private final Long featureHash;
    private final double score;

    private HeuristicResult(Builder builder) {
        this.componentId = builder.componentId;
        this.featureHash = builder.featureHash;
        this.score = builder.score;
    }

    public String getComponentId() {
        return componentId;
    }

    public Long getFeatureHash() {
        return featureHash;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        // Unset parts print as "null", e.g. "c/null=0.5".
        return componentId + "/" + featureHash + "=" + score;
    }

    public static class Builder {
        private String componentId;
        private Long featureHash;
        private double score;

        public Builder componentId(String componentId) {
            this.componentId = componentId;
            return this;
        }

        public Builder featureHash(long featureHash) {
            this.featureHash = featureHash;
            return this;
        }

        public Builder score(double score) {
            this.score = score;
            return this;
        }

        public HeuristicResult build() {
            return new HeuristicResult(this);
        }
    }
}
