package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;

/**
 * Normalizer for OCR errors in e-mail addresses. Currently always returns null.
 */
@Api
@Experimental
public class EmailOcrNormalizer implements Normalizer {
  @Override
  public String normalize(String text) {
    // Any CompositeNormalizer step placed after this one receives null.
    return null;
  }
}
