/*
 * Turns a list of scores into positive weights summing to one, each e^v divided by the sum of e^v
 * over the list. The list call stores that sum in a field and the single-value call reuses it, so
 * single values are scaled against the most recent list.
 */
package com.dorsadex.automl.statistics.learner.normalizer.impl;

import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;

import java.util.List;
import java.util.stream.Collectors;

import static java.lang.Math.exp;

/**
 * Normalizes values using Softmax transformation.
 *
 */
public class SoftmaxNormalizer implements Normalizer {

    /**
     * Starts at 0, so before any list call a single value divides by zero, giving infinity, which
     * is capped to 1.0.
     */
    private double sum = 0;

    @Override
    public List<Double> normalize(List<Double> nonNormalizedValues) {
        // Example: [0, ln 3] gives sum 1 + 3 = 4 and results [0.25, 0.75].
        sum = nonNormalizedValues.parallelStream()
                .mapToDouble(Math::exp)
                .sum();
        return nonNormalizedValues.parallelStream()
                .map(v -> exp(v) / sum)
                .collect(Collectors.toList());
    }

    @Override
    public Double normalize(double nonNormalizedValue) {
        // The cap matters because a value not in the last list can have e^v above the stored sum.
        return Math.min(exp(nonNormalizedValue) / sum, 1.0);
    }

}
