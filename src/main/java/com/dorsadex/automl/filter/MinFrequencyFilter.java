/*
 * Counts feature name hashes across all documents passed to filter and marks any hash that occurs
 * more than once within a single document as excluded. getFilteredFeatures keeps the hashes whose
 * count reaches minFrequency (10 by default) and then removes the excluded ones. Counts and
 * exclusions build up over the whole life of the instance.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiSet;
import org.apache.commons.collections4.multiset.HashMultiSet;
import org.cleartk.ml.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinFrequencyFilter implements FeaturesFilter {

    public static final int DEFAULT_MIN_FREQUENCY = 10;

    private static Logger logger = LoggerFactory.getLogger(MinFrequencyFilter.class);

    private final Set<Long> excludedFeatures = new LongOpenHashSet();
    private final Long2IntOpenHashMap featureFrequencies = new Long2IntOpenHashMap();
    private final int minFrequency;

    public MinFrequencyFilter(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    public MinFrequencyFilter() {
        this(DEFAULT_MIN_FREQUENCY);
    }

    @Override
    public void filter(FocusFeatures features) {
        MultiSet<Long> featuresSet = features.getAllFeatures().stream()
                .map(feat -> FeatureExtractorHashUtils.generateHash(feat.getName()))
                .collect(Collectors.toCollection(HashMultiSet::new));

        // Iterating a MultiSet visits each occurrence, so a hash present three times in one
        // document adds 3 to its count. Such hashes end up excluded, so for every kept hash the
        // count equals the number of documents that contain it.
        featuresSet.forEach(nameHash -> {
            featureFrequencies.addTo(nameHash, 1);

            if (featuresSet.getCount(nameHash) > 1) {
                // add returns true only the first time, so each repeated hash is logged once
                // across all documents.
                if (excludedFeatures.add(nameHash)) {
                    logger.debug("Repeatable feature name hash detected: {}", nameHash);
                }
            }
        });
    }

    @Override
    public Set<Long> getFilteredFeatures() {
        final int minFrequency = this.minFrequency;

        // Example with minFrequency 10: a hash counted 12 times and never repeated inside a
        // document is kept. One counted 9 times is dropped. One counted 15 times but repeated in
        // some document is removed.
        Set<Long> features = getFrequentFeatures(minFrequency);
        features = removeExcluded(features);

        logger.info("Filtered {} frequent features.", features.size());
        return features;
    }

    /**
     * Returns the live internal map, so later filter calls keep changing what the caller sees.
     */
    public Map<Long, Integer> getFeatureFrequencies() {
        return featureFrequencies;
    }

    private void countFeatures(List<Feature> features) {
        MultiSet<Long> featuresSet = features.stream()
                .map(feat -> FeatureExtractorHashUtils.generateHash(feat.getName()))
                .collect(Collectors.toCollection(HashMultiSet::new));

        featuresSet.forEach(nameHash -> {
            featureFrequencies.addTo(nameHash, 1);

            if (featuresSet.getCount(nameHash) > 1) {
                if (excludedFeatures.add(nameHash)) {
                    logger.debug("Repeatable feature name hash detected: {}", nameHash);
                }
            }
        });
    }

    private void incrementFrequency(long featureNameHash) {
        featureFrequencies.addTo(featureNameHash, 1);
    }

    private void addExcludedFeature(long featureNameHash) {
        if (excludedFeatures.add(featureNameHash)) {
            logger.debug("Repeatable feature name hash detected: {}", featureNameHash);
        }
    }

    private Set<Long> getFrequentFeatures(int minFrequency) {
        LongSet result = new LongOpenHashSet();

        for (Long2IntMap.Entry entry : featureFrequencies.long2IntEntrySet()) {
            // The comparison uses >=, so a hash counted exactly minFrequency times is kept, and a
            // minFrequency of 0 or less keeps every counted hash.
            if (entry.getIntValue() >= minFrequency) {
                result.add(entry.getLongKey());
            }
        }
        return result;
    }

    private Set<Long> removeExcluded(Set<Long> result) {
        excludedFeatures.forEach(result::remove);
        return result;
    }

}
