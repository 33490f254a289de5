/*
 * Squashes each score into the range from 0 to 1 with the logistic function 1/(1+e^-v), value by
 * value, keeping no state between calls.
 */
package com.dorsadex.automl.statistics.learner.normalizer.impl;

import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;

import java.util.List;
import java.util.stream.Collectors;

import static java.lang.Math.exp;

/**
 * Normalizes values using Sigmoid transformation.
 *
 */
public class SigmoidNormalizer implements Normalizer {

    @Override
    public List<Double> normalize(List<Double> nonNormalizedValues) {
        // Collecting keeps list order, so output i matches input i; for example 0.0 becomes 0.5
        // and 2.0 becomes about 0.88.
        return nonNormalizedValues.parallelStream().map(v -> 1 / (1 + exp(-v))).collect(Collectors.toList());
    }

    @Override
    public Double normalize(double nonNormalizedValue) {
        return 1 / (1 + exp(-nonNormalizedValue));
    }

}
