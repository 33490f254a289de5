package com.dorsadex.automl.statistics.learner.normalizer;

import java.util.List;

/**
 * Provides data normalization functionality for Learning Stage.
 */
public interface Normalizer {

    /**
     * Value normalization.
     *
     * @param nonNormalizedValue data to be normalized
     * @return normalized value.
     */
    Double normalize(double nonNormalizedValue);

    /**
     * List of values normalization.
     *
     * @param nonNormalizedValues list of data to be normalized
     * @return {@link List} of normalized values.
     */
    List<Double> normalize(List<Double> nonNormalizedValues);

}
