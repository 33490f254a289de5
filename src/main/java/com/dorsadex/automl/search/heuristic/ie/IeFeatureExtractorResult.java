/*
 * Immutable row built only through Builder; unset builder fields give a null extractor id and 0
 * for hash, tp and fp. IeFeatureResultsAggregator.add folds such rows into its statistics per
 * extractor.
 */
package com.dorsadex.automl.search.heuristic.ie;

/**
 * One row of an IE feature results file: a feature of a feature extractor with its tp and fp
 * counts.
 */
public class IeFeatureExtractorResult {

    private final String featureExtractorId;
    private final long featureNameHash;
    private final int tp;
    private final int fp;

    private IeFeatureExtractorResult(Builder builder) {
        this.featureExtractorId = builder.featureExtractorId;
        this.featureNameHash = builder.featureNameHash;
        this.tp = builder.tp;
        this.fp = builder.fp;
    }

    public String getFeatureExtractorId() {
        return featureExtractorId;
    }

    public long getFeatureNameHash() {
        return featureNameHash;
    }

    public int getTp() {
        return tp;
    }

    public int getFp() {
        return fp;
    }

    public static class Builder {
        private String featureExtractorId;
        private long featureNameHash;
        /**
         * tp and fp are stored as given; build checks neither their sign nor their range.
         */
        private int tp;
        private int fp;

        public Builder featureExtractorId(String featureExtractorId) {
            this.featureExtractorId = featureExtractorId;
            return this;
        }

        public Builder featureNameHash(long featureNameHash) {
            this.featureNameHash = featureNameHash;
            return this;
        }

        public Builder tp(int tp) {
            this.tp = tp;
            return this;
        }

        public Builder fp(int fp) {
            this.fp = fp;
            return this;
        }

        /**
         * Each build creates a new object from the builder's current values, so one builder can
         * produce several rows.
         */
        public IeFeatureExtractorResult build() {
            return new IeFeatureExtractorResult(this);
        }
    }
}
