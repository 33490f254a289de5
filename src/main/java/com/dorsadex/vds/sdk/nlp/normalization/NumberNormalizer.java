package com.dorsadex.vds.sdk.nlp.normalization;

import com.dorsadex.vds.api.annotation.Api;

/**
 * Normalizer interface represents number normalizers
 */
@Api
public interface NumberNormalizer extends Normalizer {
  /**
   * In OcrAmountNormalizer numberFormat is a DecimalFormat pattern such as "#.00".
   */
  String normalize(String text, String numberFormat);
}
