/*
 * Replaces every HTML tag, raw or HTML-escaped, with a space, except tags whose name is matched by
 * the keptTags pattern set in init. With keptTags null or blank, no rule is built and process
 * returns the text unchanged.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TagRemovingPreprocessor extends BaseRegexPreprocessor implements IParameterizedPreprocessor {

  public static final String PARAM_KEPT_TAGS = "keptTags";

  private String keptTags;

  @Override
  public void init(Map<String, String> parameters) {
    keptTags = parameters.get(PARAM_KEPT_TAGS);
  }

  @Override
  protected Collection<String> getRegexpReplacements() {
    return null;
  }

  @Override
  protected Map<String, String> getRegexpReplacement() {
    Map<String, String> replacements = new HashMap<>();

    if (StringUtils.isNotBlank(keptTags)) {
      // keptTags is a regex alternation inside a negative lookahead that tests only the start of
      // the tag name, so "b|p" keeps <b> and <p> and also <br>.
      replacements.put("(?i)</?(?!" + keptTags + ")\\b[^>]*>", " ");
      replacements.put("(?i)&lt;/?(?!" + keptTags + ").*?&gt;", " ");
    }

    return replacements;
  }

}
