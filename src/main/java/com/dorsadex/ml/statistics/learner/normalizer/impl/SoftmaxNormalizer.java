package com.dorsadex.ml.statistics.learner.normalizer.impl;

import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;

import java.util.List;
import java.util.stream.Collectors;

public class SoftmaxNormalizer implements Normalizer {

    /**
     * Kept from the last list call for the single value form; before any list call it is 0, so
     * every value gives 1.0.
     */
    private double sum = 0;

    @Override
    public List<Double> normalize(List<Double> input) {
        sum = input.parallelStream().mapToDouble(Math::exp).sum();
        return input.parallelStream().map(d -> Math.exp(d)/sum).collect(Collectors.toList());
    }

    @Override
    public Double normalize(double value) {
        //cap the result at 1.0, since the value may lie outside the data the sum was computed from
        return Math.min(Math.exp(value) / sum, 1.0);
    }
}
