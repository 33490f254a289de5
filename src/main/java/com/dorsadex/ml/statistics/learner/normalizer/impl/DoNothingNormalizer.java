/*
 * Identity normalizer whose two methods return their input unchanged.
 */
package com.dorsadex.ml.statistics.learner.normalizer.impl;

import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;

import java.util.List;

public class DoNothingNormalizer implements Normalizer {

    @Override
    public List<Double> normalize(List<Double> input) {
        // Returns the same list object, not a copy, so later changes to it show in the input.
        return input;
    }

    @Override
    public Double normalize(double value) {
        return value;
    }
}
