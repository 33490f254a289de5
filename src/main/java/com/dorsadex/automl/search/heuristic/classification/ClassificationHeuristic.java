/*
 * Contract of two calls in a fixed order; BaseClassificationHeuristic implements both and leaves
 * only the score of each feature to subclasses.
 */
package com.dorsadex.automl.search.heuristic.classification;

import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.Collection;

/**
 * Scores the features of a classification data set, to select the best of them. init must be
 * called with the aggregated feature results before apply.
 */
public interface ClassificationHeuristic {

    void init(ClassificationFeatureResultsAggregator results);

    Collection<HeuristicResult> apply();
}
