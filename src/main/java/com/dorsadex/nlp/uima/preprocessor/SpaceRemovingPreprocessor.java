/*
 * Collapses each whitespace run, line breaks and tabs included, into one space. Leading and
 * trailing runs also become a single space rather than being removed.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SpaceRemovingPreprocessor extends BaseRegexPreprocessor {

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    HashMap<String, String> result = new HashMap<>();
    result.put("\\s+", " ");
    return result;
  }

}
