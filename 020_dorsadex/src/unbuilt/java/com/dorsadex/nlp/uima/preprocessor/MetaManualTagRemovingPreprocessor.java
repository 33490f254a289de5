package com.dorsadex.nlp.uima.preprocessor;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;

import java.util.Collection;
import java.util.Map;

public class MetaManualTagRemovingPreprocessor extends BaseRegexPreprocessor implements IParameterizedPreprocessor {

  /**
   * The first pattern removes raw tags, the second their HTML-escaped form, where ".*?" stops at
   * the first "&gt;".
   */
  private static final Map<String, String> REGEX_REPLACEMENTS = ImmutableMap.of(
          "(?i)</?meta-manual-answer\\b[^>]*>", " ",
          "(?i)&lt;/?meta-manual-answer.*?&gt;", " "
  );

  /**
   * Takes no parameters.
   */
  @Override
  public void init(Map<String, String> parameters) {
  }

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    return REGEX_REPLACEMENTS;
  }

}
