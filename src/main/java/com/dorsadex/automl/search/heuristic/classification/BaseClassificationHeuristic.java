/*
 * Template for heuristics: init stores the aggregator, and apply builds one HeuristicResult per
 * feature hash with its extractor id and the subclass's getFeatureScore. It then passes the
 * results to filterHeuristicResults, and subclasses may override that filter or the limit.
 */
package com.dorsadex.automl.search.heuristic.classification;

import com.dorsadex.automl.search.heuristic.HeuristicResult;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Scores every feature of the aggregated results with getFeatureScore and keeps the best ones,
 * highest score first, at most getHeuristicsResultsLimit of them.
 */
public abstract class BaseClassificationHeuristic implements ClassificationHeuristic {

    public static final int DEFAULT_HEURISTICS_RESULTS_LIMIT = 1000;

    /**
     * Null until init; apply throws NullPointerException if called before it.
     */
    protected ClassificationFeatureResultsAggregator results;

    @Override
    public void init(ClassificationFeatureResultsAggregator results) {
        this.results = results;
    }

    @Override
    public Collection<HeuristicResult> apply() {
        // The aggregator yields hashes in ascending order, and the stable sort below keeps that
        // order among equal scores.
        List<HeuristicResult> heuristicResults = results.getFeatureHashes().stream()
                .map(featureHash -> new HeuristicResult.Builder()
                        .componentId(results.getComponentId(featureHash))
                        .featureHash(featureHash)
                        .score(getFeatureScore(featureHash))
                        .build())
                .collect(Collectors.toList());
        return filterHeuristicResults(heuristicResults);
    }

    protected abstract double getFeatureScore(long featureHash);

    protected List<HeuristicResult> filterHeuristicResults(Collection<HeuristicResult> heuristicResults) {
        // Example: with 1500 features and the default limit, the 1000 highest scores are returned
        // and the other 500 dropped.
        return heuristicResults.stream()
                .sorted(Comparator.comparingDouble(HeuristicResult::getScore).reversed())
                .limit(getHeuristicsResultsLimit())
                .collect(Collectors.toList());
    }

    protected int getHeuristicsResultsLimit() {
        return DEFAULT_HEURISTICS_RESULTS_LIMIT;
    }
}
