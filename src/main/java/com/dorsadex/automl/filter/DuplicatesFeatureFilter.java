/*
 * Turns each document's features into a sorted set of items, each pairing a feature name hash with
 * its value, and accumulates these sets as FeaturesGroups in two stages. Documents go round-robin
 * into 50 pool slots and are merged into whatever group already holds their slot. After every 500
 * documents the pool is merged pairwise, folded into one running merger and cleared.
 * getFilteredFeatures flushes whatever is still pooled and asks the merger for its non-duplicate
 * hashes.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicatesFeatureFilter implements FeaturesFilter {

    private static final int POOL_SIZE = 50;
    private static final int BUFFER_SIZE = 500;
    private static Logger logger = LoggerFactory.getLogger(DuplicatesFeatureFilter.class);
    private int index;
    private List<FeaturesGroups> pool = new ArrayList<>(POOL_SIZE);
    private FeaturesGroups merger = new FeaturesGroups(Collections.emptyList());

    @Override
    public void filter(FocusFeatures features) {
        // A feature value that is not a Double makes this cast throw ClassCastException.
        Set<FeatureItem> items = features.getAllFeatures().stream()
                .map(feat -> new FeatureItem(FeatureExtractorHashUtils.generateHash(feat.getName()), (Double) feat.getValue()))
                .collect(Collectors.toCollection(TreeSet::new));

        // Picks the slot for this call: index 73 goes to slot 23, so over 500 calls each of the 50
        // slots receives 10 documents.
        int idx = index % POOL_SIZE;
        FeaturesGroups newGroups = new FeaturesGroups(items);
        // Slots are filled in order, so during the first 50 calls the pool grows by one entry each
        // time.
        if (pool.size() <= idx) {
            pool.add(newGroups);
        } else {
            FeaturesGroups groups = pool.get(idx);
            pool.set(idx, groups.merge(newGroups));
        }

        index++;
        if (index >= BUFFER_SIZE) {
            flushPool();
            index = 0;
        }
    }

    @Override
    public Set<Long> getFilteredFeatures() {
        flushPool();
        Set<Long> features = merger.selectNonDuplicatesFeatures();
        logger.info("Filtered {} non duplicates features.", features.size());
        return features;
    }

    private void flushPool() {
        // The check is needed because mergeRange over an empty range would call pool.get(0) on an
        // empty list.
        if (!pool.isEmpty()) {
            FeaturesGroups poolGroups = mergeRange(0, pool.size());
            merger = merger.merge(poolGroups);
            pool.clear();
        }
    }

    /**
     * Merges pooled groups in [fromIndex, toIndex) pairwise by halving the range.
     */
    private FeaturesGroups mergeRange(int fromIndex, int toIndex) {
        int length = toIndex - fromIndex;
        if (length > 1) {
            // For example, [0,5) splits into [0,2) and [2,5), and each branch recurses down to
            // single pool entries, so callers must pass a non-empty range.
            int middleIndex = fromIndex + length / 2;
            FeaturesGroups left = mergeRange(fromIndex, middleIndex);
            FeaturesGroups right = mergeRange(middleIndex, toIndex);
            return left.merge(right);
        } else {
            return pool.get(fromIndex);
        }
    }

    private static Set<FeatureItem> toFeatureItems(FocusFeatures features) {
        return features.getAllFeatures().stream()
                .map(feat -> new FeatureItem(FeatureExtractorHashUtils.generateHash(feat.getName()), (Double) feat.getValue()))
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
