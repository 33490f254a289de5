/*
 * Contract for filters that receive each document's features and then report the feature hashes
 * they select.
 */
package com.dorsadex.automl.filter;

import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;

import java.util.Set;

public interface FeaturesFilter {
    void filter(FocusFeatures features);

    Set<Long> getFilteredFeatures();
}
