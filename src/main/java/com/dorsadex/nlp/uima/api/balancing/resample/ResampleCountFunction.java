package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

/**
 * Function that calculate class counts after resampling
 */
public interface ResampleCountFunction {
    /**
     * Calculate expected instances count after resampling
     */
    int getExpectedInstancesCount(String label, Multiset<String> counts);

}
