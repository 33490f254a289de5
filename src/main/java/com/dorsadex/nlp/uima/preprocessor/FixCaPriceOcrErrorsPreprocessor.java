/*
 * Repairs OCR-read prices. Decimal commas become periods and three-digit groups get a thousands
 * comma. Spaces after currency signs, after minus signs and between digit groups are removed.
 * Rules run in insertion order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixCaPriceOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> result = new LinkedHashMap<>();

    // Example: "12,50 " becomes "12.50 ". The required non-digit after two digits keeps "1,234"
    // from being read as a decimal.
    result.put("(\\d),(\\d{2}\\D)", "$1\\.$2");

    result.put("(\\d+)\\s(\\d{2}(?=[^\\.\\,\\d]|$))", "$1\\.$2"); // 333 40

    // Example: "1.111 " becomes "1,111 ". The lookbehind limits the leading group to one to three
    // digits that stand alone.
    result.put("(?<=\\D|^)(\\d\\d?\\d?)\\.(\\d{3}(?=\\D|$))", "$1\\,$2"); // 1.111

    result.put("([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴])\\s+(\\d)", "$1$2");

    result.put("(\\-)\\s+([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴\\d])", "$1$2");

    result.put("(\\d)\\s+(?=[\\d,.])", "$1"); // remove whitespaces between digits and commas, periods

    result.put("([,.])\\s+(?=\\d)", "$1"); // remove whitespaces between commas, periods and digits

    // Example: "1234-50" becomes "1234.50". The lookahead rejects a third digit or a following
    // separator.
    result.put("(\\d+)[,\\-](\\d{2})(?=[^\\.\\,\\d]|$)", "$1\\.$2"); // 1234,50 and 1234-50

    result.put("(\\d(?:[,\\.])?)\\s+(\\d)", "$1$2"); // 12 34

    result.put("(\\d)\\s+((?:[,\\.])?\\d)", "$1$2"); // 12 .34

    return result;
  }

}
