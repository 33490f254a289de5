/*
 * Identity normalizer: values pass through unchanged.
 */
package com.dorsadex.automl.statistics.learner.normalizer.impl;

import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;

import java.util.List;

/**
 * Normalizes values, basically, do not change it.
 */
public class DoNothingNormalizer implements Normalizer {

    @Override
    public List<Double> normalize(List<Double> nonNormalizedValues) {
        // Returns the very list object passed in, not a copy, so later changes to either are
        // visible through both.
        return nonNormalizedValues;
    }

    @Override
    public Double normalize(double nonNormalizedValue) {
        // Only autoboxes the primitive into a Double.
        return nonNormalizedValue;
    }

}
