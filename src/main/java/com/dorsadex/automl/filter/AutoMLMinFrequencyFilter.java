/*
 * Keeps feature name hashes that occur at least minFrequency times in total and never more than
 * once within a single document. Each filter call counts one document's hashes into a running
 * frequency map and marks hashes repeated in that document as excluded. getFilteredFeatures
 * applies the threshold first and then removes the excluded hashes.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiSet;
import org.apache.commons.collections4.multiset.HashMultiSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLMinFrequencyFilter implements AutoMLFeaturesFilter {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final int DEFAULT_MIN_FREQUENCY = 10;

    private final Set<Long> excludedFeatures = new LongOpenHashSet();
    /**
     * Counts occurrences, not documents, so a hash seen twice in one document adds 2.
     */
    private final Long2IntOpenHashMap featureFrequencies = new Long2IntOpenHashMap();
    private final int minFrequency;

    public AutoMLMinFrequencyFilter(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    public AutoMLMinFrequencyFilter() {
        this(DEFAULT_MIN_FREQUENCY);
    }

    @Override
    public void filter(AutoMLFocusFeatures features) {
        countFeatureNames(features.getAllFeatures());
    }

    @Override
    public void filter(Collection<FeatureItem> features) {
        // Only the name hashes are counted; FeatureItem values play no part here.
        countHashes(features.stream()
                .map(FeatureItem::getFeatureNameHash)
                .collect(Collectors.toCollection(HashMultiSet::new)));
    }

    @Override
    public Set<Long> getFilteredFeatures() {
        // With minFrequency 10, a hash seen once in each of 10 documents is kept. A hash seen 11
        // times in 10 documents, twice in one of them, reaches 11 but is removed as excluded.
        return removeExcluded(getFeaturesWithMinFrequency(minFrequency));
    }

    public Map<Long, Integer> getFeatureFrequencies() {
        // Returns the internal map itself, so later filter calls change what the caller holds.
        return featureFrequencies;
    }

    private void countFeatureNames(List<Feature> features) {
        MultiSet<Long> hashes = features
                .stream()
                .map(feature -> FeatureExtractorHashUtils.generateHash(feature.getName()))
                .collect(Collectors.toCollection(HashMultiSet::new));
        countHashes(hashes);
    }

    private void countHashes(MultiSet<Long> hashes) {

        // The multiset iterator yields each copy, so frequency grows once per occurrence, and a
        // hash with two copies is marked excluded twice.
        hashes.forEach(hash -> {
            incrementFrequency(hash);

            if (hashes.getCount(hash) > 1) {
                markExcluded(hash);
            }
        });
    }

    private void incrementFrequency(long hash) {
        featureFrequencies.addTo(hash, 1);
    }

    private void markExcluded(long hash) {
        // add returns false for a hash already excluded, so each hash is logged once.
        if (excludedFeatures.add(hash)) {
            logger.debug("Repeatable feature name hash detected: {}", hash);
        }
    }

    private Set<Long> getFeaturesWithMinFrequency(int minFrequency) {
        LongSet result = new LongOpenHashSet();
        for (Long2IntMap.Entry entry : featureFrequencies.long2IntEntrySet()) {
            // A minFrequency of 0 or less keeps every hash that was counted at least once.
            if (entry.getIntValue() >= minFrequency) {
                result.add(entry.getLongKey());
            }
        }
        return result;
    }

    private Set<Long> removeExcluded(Set<Long> features) {
        excludedFeatures.forEach(features::remove);
        return features;
    }

}
