/*
 * Deletes the ASCII punctuation that \p{Punct} covers; other symbols, such as "€" or curly quotes,
 * stay.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

/**
 * Removes punctuation characters.
 */
public class PunctuationRemoveNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : input.replaceAll("\\p{Punct}", "");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
