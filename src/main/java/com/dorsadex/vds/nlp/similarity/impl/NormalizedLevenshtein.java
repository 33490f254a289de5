package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.NormalizedLevenshteinImpl;

/**
 * Normalized Levenshtein Distance implementation
 * <p/>
 * uses {@link NormalizedLevenshteinImpl} Normalized Levenshtein implementation under the hood.
 */
@Api
public class NormalizedLevenshtein extends AbstractStringSimilarity {
    private final NormalizedLevenshteinImpl normalizedLevenshteinImpl = new NormalizedLevenshteinImpl();

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // The delegate already yields a similarity, so no conversion is applied here, unlike
        // Levenshtein, which converts a raw distance.
        return normalizedLevenshteinImpl.similarity(left, right);
    }
}
