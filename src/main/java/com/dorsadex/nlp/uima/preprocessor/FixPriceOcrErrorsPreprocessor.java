/*
 * Joins currency signs, minus signs and split digit groups to the numbers that follow, e.g. "$ 12
 * 34" becomes "$1234". In this example the outcome does not depend on the HashMap's rule order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FixPriceOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> result = new HashMap<>();

    result.put("([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴])\\s+(\\d)", "$1$2");
    result.put("(\\-)\\s+([$€£฿¢₡₫ƒ₭₦₨₱៛₪৳₸₮₩¥؋₵₲₴\\d])", "$1$2");
    result.put("(\\d(?:[,\\.])?)\\s+(\\d)", "$1$2"); //12 34

    return result;
  }

}
