/*
 * Groups feature hashes that keep sharing a value across the documents seen and returns one hash
 * per group plus every hash that never shared one. Each document becomes a FeaturesGroups, which
 * is merged round-robin into one of 50 pool slots. Every 500 documents, and again when results are
 * requested, the slots are merged pairwise into the running merger.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLDuplicatesFeatureFilter implements AutoMLFeaturesFilter {

    private static final int POOL_SIZE = 50;
    private static final int BUFFER_SIZE = 500;

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private int index;
    private List<FeaturesGroups> pool = new ArrayList<>(POOL_SIZE);
    private FeaturesGroups merger = new FeaturesGroups(Collections.emptyList());

    @Override
    public void filter(AutoMLFocusFeatures focusFeatures) {
        filter(toFeatureItems(focusFeatures));
    }

    @Override
    public void filter(Collection<FeatureItem> featureItems) {
        // FeaturesGroups needs the items sorted.
        Set<FeatureItem> features = featureItems instanceof TreeSet ? (Set<FeatureItem>) featureItems : new TreeSet<>(featureItems);
        // With 120 documents, documents 0 to 49 fill slots 0 to 49, documents 50 to 99 merge into
        // those slots again, and documents 100 to 119 merge into slots 0 to 19.
        int poolIndex = index % POOL_SIZE;
        FeaturesGroups buffer = new FeaturesGroups(features);
        if (pool.size() > poolIndex) {
            pool.set(poolIndex, pool.get(poolIndex).merge(buffer));
        } else {
            pool.add(buffer);
        }
        index++;
        // After 500 documents each of the 50 slots holds ten merged documents; they are folded
        // into merger and the count restarts.
        if (index >= BUFFER_SIZE) {
            mergePool();
            index = 0;
        }
    }

    @Override
    public Set<Long> getFilteredFeatures() {
        // Folds in slots filled since the last 500-document flush, so no document is left out of
        // the result.
        mergePool();
        Set<Long> selected = merger.selectNonDuplicatesFeatures();
        logger.info("Filtered {} non duplicates features.", selected.size());
        return selected;
    }

    private void mergePool() {
        // The guard is needed because mergePoolRange(0, 0) would call pool.get(0) on an empty
        // list.
        if (!pool.isEmpty()) {
            FeaturesGroups mergedPool = mergePoolRange(0, pool.size());
            merger = merger.merge(mergedPool);
            pool.clear();
        }
    }

    private FeaturesGroups mergePoolRange(int fromIndex, int toIndex) {
        int size;
        // Halves the range and merges both halves, so 50 slots split into 0–25 and 25–50 and so on
        // down to single slots, giving a balanced merge tree; a one-slot range returns that slot.
        if ((size = toIndex - fromIndex) > 1) {
            int middle = fromIndex + (size / 2);
            return mergePoolRange(fromIndex, middle).merge(mergePoolRange(middle, toIndex));
        } else {
            return pool.get(fromIndex);
        }
    }

    private static Set<FeatureItem> toFeatureItems(AutoMLFocusFeatures focusFeatures) {
        return focusFeatures
                .getAllFeatures()
                .stream()
                .map(feature -> new FeatureItem(FeatureExtractorHashUtils.generateHash(feature.getName()), feature.getValue()))
                .collect(Collectors.toCollection(TreeSet::new));
    }

}
