package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixNumberOcrErrorsPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> result = new LinkedHashMap<>();

    result.put("(\\d)I(\\d)", "$1\\1$2"); // among numbers "I" is 1
    result.put("(\\d)i(\\d)", "$1\\1$2"); // among numbers "i" is 1
    result.put("(\\d)r(\\d)", "$1\\1$2"); // among numbers "r" is 1
    result.put("(\\d)O(\\d)", "$1\\0$2"); // among numbers "O" is 0
    result.put("(\\d)o(\\d)", "$1\\0$2"); // among numbers "o" is 0
    result.put("(\\d)D(\\d)", "$1\\0$2"); // among numbers "D" is 0
    result.put("(\\d)B(\\d)", "$1\\8$2"); // among numbers "B" is 8
    result.put("(\\d)S(\\d)", "$1\\5$2"); // among numbers "S" is 5
    // Unlike the rules above, this replaces Ó everywhere, not only between digits.
    result.put("Ó", "0"); // "Ó" is 0

    return result;
  }

}
