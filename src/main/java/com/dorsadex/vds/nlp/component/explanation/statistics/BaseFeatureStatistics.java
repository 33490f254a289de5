/*
 * Holds one feature's contribution to a model outcome: the extractor that produced it, its name
 * and hashed name, its value, the outcome it relates to, and its weight. Instances are made only
 * through a concrete subclass of the nested self-typed Builder, and the protected constructor
 * copies the builder's collected values. After that, the fluent setters can still change any
 * field. Each subclass decides in getPrintRecord how these fields become a row of strings.
 */
package com.dorsadex.vds.nlp.component.explanation.statistics;

import java.util.List;

public abstract class BaseFeatureStatistics {
    protected String featureExtractorId;
    protected long featureNameHash;
    protected String featureName;
    protected double featureValue;
    protected String outcome;
    /**
     * Boxed so it can be absent; it stays null if the builder's weight method was never called.
     */
    protected Double weight;

    /**
     * Copies every base field from the builder, so a field the builder never set arrives as null,
     * 0 or 0.0.
     */
    protected BaseFeatureStatistics(Builder<?> builder) {
        this.featureExtractorId = builder.featureExtractorId;
        this.featureNameHash = builder.featureNameHash;
        this.featureName = builder.featureName;
        this.featureValue = builder.featureValue;
        this.outcome = builder.outcome;
        weight = builder.weight;
    }

    /**
     * Returns one string per printed column, in the column order the subclass chooses.
     */
    public abstract List<String> getPrintRecord();

    public String getFeatureExtractorId() {
        return featureExtractorId;
    }

    /**
     * Setters return this typed as the base class, so after one of them a chain can reach only
     * base setters.
     */
    public BaseFeatureStatistics setFeatureExtractorId(String featureExtractorId) {
        this.featureExtractorId = featureExtractorId;
        return this;
    }

    public long getFeatureNameHash() {
        return featureNameHash;
    }

    public BaseFeatureStatistics setFeatureNameHash(long featureNameHash) {
        this.featureNameHash = featureNameHash;
        return this;
    }

    public double getFeatureValue() {
        return featureValue;
    }

    public BaseFeatureStatistics setFeatureValue(double featureValue) {
        this.featureValue = featureValue;
        return this;
    }

    public String getFeatureName() {
        return featureName;
    }

    public BaseFeatureStatistics setFeatureName(final String featureName) {
        this.featureName = featureName;
        return this;
    }

    public Double getWeight() {
        return weight;
    }

    public BaseFeatureStatistics setWeight(Double weight) {
        this.weight = weight;
        return this;
    }

    public String getOutcome() {
        return outcome;
    }

    public BaseFeatureStatistics setOutcome(String outcome) {
        this.outcome = outcome;
        return this;
    }

    /**
     * B is the concrete builder type, so each base setter returns that subclass and a chain can
     * mix base and subclass setters before build.
     */
    public static abstract class Builder<B extends Builder<B>> {
        private String featureExtractorId;
        private long featureNameHash;
        private String featureName;
        private double featureValue;
        private String outcome;
        private Double weight;

        public B featureExtractorId(String featureExtractorId) {
            this.featureExtractorId = featureExtractorId;
            return self();
        }

        public B featureNameHash(long featureNameHash) {
            this.featureNameHash = featureNameHash;
            return self();
        }

        public B featureName(String featureName) {
            this.featureName = featureName;
            return self();
        }

        public B featureValue(double featureValue) {
            this.featureValue = featureValue;
            return self();
        }

        public B outcome(String outcome) {
            this.outcome = outcome;
            return self();
        }

        public B weight(Double weight) {
            this.weight = weight;
            return self();
        }

        /**
         * The unchecked cast holds because each concrete builder passes itself as B.
         */
        private B self() {
            return (B) this;
        }

        public abstract BaseFeatureStatistics build();
    }
}
