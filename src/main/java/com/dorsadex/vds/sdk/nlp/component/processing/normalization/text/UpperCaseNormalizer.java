/*
 * Upper-cases with the JVM default locale; the result can be longer than the input, as "ß" becomes
 * "SS".
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

/**
 * Upper-cases the text.
 */
public class UpperCaseNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : input.toUpperCase();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
