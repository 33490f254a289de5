/*
 * Lower-cases with the JVM default locale, so a Turkish default turns "I" into a dotless i.
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

/**
 * Lower-cases the text.
 */
public class LowerCaseNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : input.toLowerCase();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
