package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.LongestCommonSubsequenceImpl;

/**
 * Longest common subsequence distance implementation
 * uses {@link LongestCommonSubsequenceImpl} LCS implementation under the hood.
 */
@Api
public class LongestCommonSubsequence extends AbstractStringSimilarity {
    private final LongestCommonSubsequenceImpl longestCommonSubsequenceImpl = new LongestCommonSubsequenceImpl();

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // The LCS distance is not normalized, so it goes through 1/(d+1). Distance 4 gives 0.2
        // whatever the lengths.
        return ConversionUtils.convertToSimilarity(longestCommonSubsequenceImpl.distance(left, right));
    }
}
