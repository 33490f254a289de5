/*
 * Repairs OCR-read prices with a shorter list of the decimal, thousands and spacing rules than the
 * other price fixers, run in insertion order. Its patterns consume the neighbouring characters
 * instead of looking around them.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixCrPriceOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> result = new LinkedHashMap<>();

    result.put("(\\d),(\\d{2}\\D)", "$1\\.$2");

    // The leading non-digit is part of the match, so "1.111" at the very start of the text is not
    // changed.
    result.put("(\\D\\d\\d?\\d?)\\.(\\d{3}\\D)", "$1\\,$2"); // 1.111

    result.put("([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴])\\s+(\\d)", "$1$2");

    result.put("(\\-)\\s+([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴\\d])", "$1$2");

    // Example: "333 40 " becomes "333.40 ".
    result.put("(\\b\\d+)\\s(\\d{2}[^\\.\\,\\d])", "$1\\.$2"); // 333 40

    result.put("(\\d(?:[,\\.])?)\\s+(\\d)", "$1$2"); // 12 34

    result.put("(\\d)\\s+((?:[,\\.])?\\d)", "$1$2"); // 12 .34

    return result;
  }

}
