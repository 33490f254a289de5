/*
 * Holds one data set line as a label and a feature list, built through the nested builder, which
 * starts with a null label and a fresh empty list.
 */
package com.dorsadex.vds.sdk.api.ml.dataset;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * One data set line: a label (null for a record to predict) and its features.
 */
@Api
@Experimental
public class Record {

    private final String label;
    /**
     * The builder's list itself, not a copy; LiblinearClassifier parses each feature name here as
     * an integer index.
     */
    private final List<Feature> features;

    private Record(Builder builder) {
        this.label = builder.label;
        this.features = builder.features;
    }

    public String getLabel() {
        return label;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String label;
        private List<Feature> features = new ArrayList<>();

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * Replaces the default list; passing null leaves the record with null features, and
         * LiblinearClassifier.predict iterates them without a null check.
         */
        public Builder features(List<Feature> features) {
            this.features = features;
            return this;
        }

        public Record build() {
            return new Record(this);
        }
    }
}
