package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;

/**
 * Normalizes OCR-recognized documents by converting multiple adjacent whitespace characters to single
 * whitespace character.
 */
@Api
@Experimental
public class OcrNormalizer implements Normalizer {

    /**
     * {@inheritDoc}
     */
    @Override
    public String normalize(String s) {
        // \s already covers tabs and newlines. Leading and trailing runs also become one space; a
        // null argument throws.
        return s.replaceAll("[\\t\\n\\s]+", " ");
    }
}
