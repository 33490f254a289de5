package com.dorsadex.automl.filter;

import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;

import java.util.Collection;
import java.util.Set;

/**
 * filter receives each focus element in turn, and getFilteredFeatures is read once input has
 * ended.
 */
public interface AutoMLFeaturesFilter {

    void filter(AutoMLFocusFeatures features);

    /**
     * Same as filter(AutoMLFocusFeatures) for features already read back as name hashes and values,
     * e.g. from the feature files of a fold.
     */
    void filter(Collection<FeatureItem> features);

    Set<Long> getFilteredFeatures();
}
