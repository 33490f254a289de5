package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.DamerauImpl;

/**
 * Damerau-Levenshtein edit distance implementation
 * <p/>
 * Uses {@link DamerauImpl} Damerau implementation under the hood.
 */
@Api
public class DamerauLevenshtein extends AbstractStringSimilarity {
    private final DamerauImpl damerauImpl = new DamerauImpl();

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // The raw edit distance d becomes 1/(d+1). Distance 1 gives 0.5 and distance 4 gives 0.2.
        return ConversionUtils.convertToSimilarity(damerauImpl.distance(left, right));
    }
}
