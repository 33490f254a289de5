/*
 * Re-declares the inherited normalize method so SDK normalizers share one text-to-text type.
 */
package com.dorsadex.vds.sdk.nlp.normalization;

import com.dorsadex.vds.api.annotation.Api;

/**
 * Normalizer interface represents text normalizers
 */
@Api
public interface Normalizer extends com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer {
  @Override
  String normalize(String text);
}
