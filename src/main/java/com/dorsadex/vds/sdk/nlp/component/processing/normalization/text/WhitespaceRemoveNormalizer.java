/*
 * \s matches only ASCII whitespace, so a no-break space inside "1 234" survives.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

/**
 * Removes all whitespace.
 */
public class WhitespaceRemoveNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : input.replaceAll("\\s+", "");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
