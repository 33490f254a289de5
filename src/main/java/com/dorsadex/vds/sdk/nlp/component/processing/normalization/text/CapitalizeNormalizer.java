/*
 * Title-cases through WordUtils.capitalizeFully, which splits words on whitespace only, so
 * "o'neil-smith" gives "O'neil-smith".
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Capitalizes each word and lower-cases the rest: "NEW YORK" gives "New York".
 */
public class CapitalizeNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : WordUtils.capitalizeFully(input);
    }

    @Override
    public String toString() {
        // The simple class name is all that tells instances apart.
        return getClass().getSimpleName();
    }
}
