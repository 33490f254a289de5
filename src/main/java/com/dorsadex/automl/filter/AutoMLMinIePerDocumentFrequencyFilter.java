/*
 * Both filter overloads reduce one feature set to its distinct name hashes and add 1 to each
 * hash's count in one shared map, so each call counts as one document. getFilteredFeatures can be
 * called at any time and applies the threshold to the counts gathered so far.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the name hashes that occur in at least minFrequency of the given feature sets, where each
 * set is all features of one document of a single-value field: a feature is counted once per
 * document however many of its tokens have it.
 */
public class AutoMLMinIePerDocumentFrequencyFilter implements AutoMLFeaturesFilter {

    private final Long2IntOpenHashMap documentFrequencies = new Long2IntOpenHashMap();
    private final int minFrequency;

    public AutoMLMinIePerDocumentFrequencyFilter(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    @Override
    public void filter(AutoMLFocusFeatures features) {
        // Names are hashed with FeatureExtractorHashUtils here, while the FeatureItem overload
        // uses hashes already computed; collecting into a set drops repeats within the call.
        count(features.getAllFeatures().stream()
                .map(feature -> FeatureExtractorHashUtils.generateHash(feature.getName()))
                .collect(Collectors.toSet()));
    }

    @Override
    public void filter(Collection<FeatureItem> features) {
        count(features.stream().map(FeatureItem::getFeatureNameHash).collect(Collectors.toSet()));
    }

    private void count(Set<Long> documentHashes) {
        documentHashes.forEach(hash -> documentFrequencies.addTo(hash, 1));
    }

    /**
     * Only hashes seen in at least one call are in the map, so a minFrequency of 0 or below still
     * returns only seen hashes; with minFrequency 2, a hash seen in 3 calls is kept and one seen
     * once is not.
     */
    @Override
    public Set<Long> getFilteredFeatures() {
        LongSet result = new LongOpenHashSet();
        for (Long2IntMap.Entry entry : documentFrequencies.long2IntEntrySet()) {
            if (entry.getIntValue() >= minFrequency) {
                result.add(entry.getLongKey());
            }
        }
        return result;
    }
}
