package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.LevenshteinImpl;

/**
 * Levenshtein Distance implementation
 * <p/>
 * Uses {@link LevenshteinImpl} Levenshtein implementation under the hood.
 */
@Api
public class Levenshtein extends AbstractStringSimilarity {

    private final LevenshteinImpl levenshteinImpl = new LevenshteinImpl();

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // Distance d becomes 1/(d+1), so two edits give about 0.33 whatever the string lengths.
        return ConversionUtils.convertToSimilarity(levenshteinImpl.distance(left, right));
    }
}
