/*
 * Applies a sequence of regex rewrites to text, each one working on the previous result. A
 * subclass supplies rules as a flat collection alternating pattern and replacement, as a map from
 * pattern to replacement, or both. The flat rules run first, then the map entries in the map's own
 * iteration order, so a LinkedHashMap gives the written order and a HashMap does not.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseRegexPreprocessor implements IPreprocessor {

  protected abstract Collection<String> getRegexpReplacements();

  protected abstract Map<String, String> getRegexpReplacement();

  @Override
  public String process(String text) {
    List<String> replacements = new ArrayList<>();

    if (getRegexpReplacements() != null) {
      replacements.addAll(getRegexpReplacements());
    }

    final Map<String, String> keyValueReplacements = getRegexpReplacement();
    if (keyValueReplacements != null) {
      for (Map.Entry<String, String> entry : keyValueReplacements.entrySet()) {
        replacements.add(entry.getKey());
        replacements.add(entry.getValue());
      }
    }

    // Rules are taken two at a time. A collection of odd size leaves a final pattern with no
    // replacement, and that throws SdkException instead of returning partly processed text.
    Iterator<String> replacementIter = replacements.iterator();
    while (replacementIter.hasNext()) {
      String from = replacementIter.next();
      if (replacementIter.hasNext()) {
        String to = replacementIter.next();
        text = RegexpUtils.replaceAll(text, from, to);
      } else {
        throw new SdkException("BaseRegexPreprocessor.getRegexpReplacements() must return even number of strings");
      }
    }

    return text;
  }

}
