/*
 * Implementations take the results of all feature extractors in one call and return one list of
 * heuristic results.
 */
package com.dorsadex.automl.search.heuristic.ie;

import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.Collection;
import java.util.List;

/**
 * Scores feature extractors from their IE feature results.
 */
public interface IeHeuristic {

    List<HeuristicResult> apply(Collection<IeFeatureExtractorResult> featureExtractorResults);
}
