package com.dorsadex.vds.nlp.similarity.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.nlp.similarity.impl.thirdparty.JaroWinklerImpl;

/**
 * JaroWinkler similarity implementation
 * uses {@link JaroWinklerImpl} Jaro-Winkler implementation under the hood
 */
@Api
public class JaroWinkler extends AbstractStringSimilarity {
    private final JaroWinklerImpl jaroWinklerImpl = new JaroWinklerImpl();

    @Override
    protected double calculateSimilarity(final String left, final String right) {
        // Passes the delegate's similarity through unchanged. Null and equal inputs were already
        // handled by the base class.
        return jaroWinklerImpl.similarity(left, right);
    }
}
