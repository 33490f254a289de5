/*
 * Maps scores to a new scale, either a whole list or a single value.
 */
package com.dorsadex.ml.statistics.learner.normalizer;

import java.util.List;

public interface Normalizer {

    List<Double> normalize(List<Double> input);

    Double normalize(double value);
}
