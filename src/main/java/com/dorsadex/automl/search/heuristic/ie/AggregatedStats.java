/*
 * Creates one FeatureStatistics per hash on the first getOrCreate and returns that same object
 * later; the map is returned directly and has no defined iteration order.
 */
package com.dorsadex.automl.search.heuristic.ie;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics of every feature (by feature name hash) of one feature extractor.
 */
public class AggregatedStats {

    private final Map<Long, FeatureStatistics> featureStats = new HashMap<>();

    public FeatureStatistics getOrCreate(long featureHash) {
        return featureStats.computeIfAbsent(featureHash, hash -> new FeatureStatistics());
    }

    public Map<Long, FeatureStatistics> getFeatureStats() {
        return featureStats;
    }
}
