/*
 * Maps values through the logistic function 1 / (1 + e^-x), giving results between 0 and 1; for
 * example, 0 maps to 0.5.
 */
package com.dorsadex.ml.statistics.learner.normalizer.impl;

import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;

import java.util.List;
import java.util.stream.Collectors;

public class SigmoidNormalizer implements Normalizer {

    @Override
    public List<Double> normalize(List<Double> input) {
        // Collecting an ordered parallel stream to a list keeps input order, so result i matches
        // input i.
        return input.parallelStream().map(d -> 1 / (1 + Math.exp(-d))).collect(Collectors.toList());
    }

    @Override
    public Double normalize(double value) {
        return 1 / (1 + Math.exp(-value));
    }
}
