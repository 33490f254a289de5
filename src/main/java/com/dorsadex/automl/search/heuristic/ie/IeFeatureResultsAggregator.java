/*
 * Keeps one AggregatedStats per extractor id, created on first use by either add method, so counts
 * from live extraction and from files merge into the same FeatureStatistics objects.
 */
package com.dorsadex.automl.search.heuristic.ie;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sums the tp and fp counts of every feature per feature extractor, from extracted features or
 * from results read back from files.
 */
public class IeFeatureResultsAggregator {

    /**
     * LinkedHashMap keeps extractors in the order they were first added.
     */
    private final Map<String, AggregatedStats> featureExtractorStats = new LinkedHashMap<>();

    /**
     * Counts one focus element's features of one extractor.
     */
    public void add(String featureExtractorId, Collection<? extends Number> featureHashes, TargetAnnotationType annotationType) {
        AggregatedStats stats = featureExtractorStats.computeIfAbsent(featureExtractorId, id -> new AggregatedStats());
        // Each hash adds one tp or fp; longValue accepts Integer or Long hashes, and a hash
        // repeated in the collection is counted again.
        featureHashes.forEach(hash -> stats.getOrCreate(hash.longValue()).add(annotationType));
    }

    public void add(Collection<IeFeatureExtractorResult> results) {
        for (IeFeatureExtractorResult result : results) {
            featureExtractorStats.computeIfAbsent(result.getFeatureExtractorId(), id -> new AggregatedStats())
                    .getOrCreate(result.getFeatureNameHash())
                    .add(result.getTp(), result.getFp());
        }
    }

    public Map<String, AggregatedStats> getFeatureExtractorStats() {
        return featureExtractorStats;
    }
}
