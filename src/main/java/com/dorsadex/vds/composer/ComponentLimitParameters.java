/*
 * Fluent holder for four optional time-limit and timeout-ban settings. Each setter stores its
 * value and returns this, so calls chain, as in new
 * ComponentLimitParameters().annotatorTimeLimit(30).annotatorTimeoutsToBan(3). Getters return
 * whatever was set, or null.
 */
package com.dorsadex.vds.composer;

public class ComponentLimitParameters {
    /**
     * Boxed Integer fields let null mean "not set", distinct from an explicit zero.
     */
    private Integer featureExtractorTimeLimit;
    private Integer numberOfFeatureExtractorTimeoutsToBan;
    private Integer annotatorTimeoutsToBan;
    private Integer annotatorTimeLimit;

    /**
     * Returning this is what allows the setters to be chained in one expression.
     */
    public ComponentLimitParameters featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
        this.featureExtractorTimeLimit = featureExtractorTimeLimit;
        return this;
    }

    public ComponentLimitParameters numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
        this.numberOfFeatureExtractorTimeoutsToBan = numberOfFeatureExtractorTimeoutsToBan;
        return this;
    }

    public ComponentLimitParameters annotatorTimeoutsToBan(Integer annotatorTimeoutsToBan) {
        this.annotatorTimeoutsToBan = annotatorTimeoutsToBan;
        return this;
    }

    public ComponentLimitParameters annotatorTimeLimit(Integer annotatorTimeLimit) {
        this.annotatorTimeLimit = annotatorTimeLimit;
        return this;
    }

    public Integer getFeatureExtractorTimeLimit() {
        return featureExtractorTimeLimit;
    }

    public Integer getNumberOfFeatureExtractorTimeoutsToBan() {
        return numberOfFeatureExtractorTimeoutsToBan;
    }

    public Integer getAnnotatorTimeoutsToBan() {
        return annotatorTimeoutsToBan;
    }

    public Integer getAnnotatorTimeLimit() {
        return annotatorTimeLimit;
    }
}
