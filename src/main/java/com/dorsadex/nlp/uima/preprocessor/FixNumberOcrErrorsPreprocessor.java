/*
 * Replaces a letter sitting between two digits with the digit it resembles, e.g. "1O2" becomes
 * "102" and "3S4" becomes "354", and turns every "Ó" into "0" regardless of context.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixNumberOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  /**
   * Under java.util.regex replacement rules, "\\1" is an escaped literal 1, not a group reference,
   * so "7I3" becomes "713".
   */
  private static final String I_REPLACEMENT_REGEXP = "$1\\1$2";

  private static final String O_REPLACEMENT_REGEXP = "$1\\0$2";

  @Override
  protected Map<String, String> getRegexpReplacement() {
    // LinkedHashMap keeps the patterns in the order inserted below for whatever iterates the map.
    Map<String, String> parameterMap = new LinkedHashMap<>();

    parameterMap.put("(\\d)I(\\d)", I_REPLACEMENT_REGEXP);
    parameterMap.put("(\\d)i(\\d)", I_REPLACEMENT_REGEXP);
    parameterMap.put("(\\d)r(\\d)", I_REPLACEMENT_REGEXP);

    parameterMap.put("(\\d)O(\\d)", O_REPLACEMENT_REGEXP);
    parameterMap.put("(\\d)o(\\d)", O_REPLACEMENT_REGEXP);
    parameterMap.put("(\\d)D(\\d)", O_REPLACEMENT_REGEXP);

    parameterMap.put("(\\d)B(\\d)", "$1\\8$2");
    parameterMap.put("(\\d)S(\\d)", "$1\\5$2");

    parameterMap.put("Ó", "0");

    return parameterMap;

  }

  @Override
  protected Collection<String> getRegexpReplacements() {
    // No standalone patterns; every rule lives in the map above.
    return Collections.emptyList();
  }
}
