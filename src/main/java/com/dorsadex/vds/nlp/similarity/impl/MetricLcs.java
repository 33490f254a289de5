package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.MetricLCSImpl;

/**
 * Metric Longest Common Subsequence Distance implementation
 * <p/>
 * uses {@link MetricLCSImpl} Metric LCS implementation under the hood.
 */
@Api
public class MetricLcs extends AbstractStringSimilarity {
    private final MetricLCSImpl metricLCSImpl = new MetricLCSImpl();

    /**
     * This method is public, so a direct call skips the base-class null check and the
     * equal-strings shortcut.
     */
    @Override
    public double calculateSimilarity(final String left, final String right) {
        // The distance is normalized, so similarity is simply 1 - d.
        return ConversionUtils.convertNormalizedToSimilarity(metricLCSImpl.distance(left, right));
    }
}
