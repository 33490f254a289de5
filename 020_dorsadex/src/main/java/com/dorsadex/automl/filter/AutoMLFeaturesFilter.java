package com.dorsadex.automl.filter;

import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;

import java.util.Set;

/**
 * filter receives each focus element in turn, and getFilteredFeatures is read once input has
 * ended.
 */
public interface AutoMLFeaturesFilter {

    void filter(AutoMLFocusFeatures features);

    Set<Long> getFilteredFeatures();
}
