/*
 * normalizeSpace trims and collapses whitespace runs into one space: "  a \t b " gives "a b".
 */
package com.dorsadex.vds.sdk.nlp.component.processing.normalization.text;

import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Trims the text and turns each whitespace run into one space.
 */
public class WhitespaceNormalizer implements Normalizer {

    @Override
    public String normalize(String input) {
        return input == null ? null : StringUtils.normalizeSpace(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
