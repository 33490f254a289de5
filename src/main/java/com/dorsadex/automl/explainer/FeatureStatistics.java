/*
 * Accumulates one feature's statistics in a single pass: each observe call updates count, running
 * min and max, and a running mean, so no values are kept.
 */
package com.dorsadex.automl.explainer;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

/**
 * Distribution of one feature's values over the training instances: how often it occurs and its
 * minimum, maximum and mean value. Written to feature-statistics.json by FeatureOutcomeStatisticsTask.
 */
public class FeatureStatistics {
    private final String featureName;
    private long count;
    /**
     * Until the first observe, min is positive and max negative infinity, and count and mean are
     * 0.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private double mean;

    public FeatureStatistics(String featureName) {
        this.featureName = featureName;
    }

    public void observe(Feature feature) {
        double value = feature.getValue();
        count++;
        min = Math.min(min, value);
        max = Math.max(max, value);
        // The incremental mean needs no stored sum; e.g. values 2 then 4 give mean 2, then 2 + (4
        // - 2) / 2 = 3.
        mean += (value - mean) / count;
    }

    public String getFeatureName() {
        return featureName;
    }

    public long getCount() {
        return count;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }
}
