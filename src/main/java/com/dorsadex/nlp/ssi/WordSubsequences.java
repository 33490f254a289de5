/*
 * Keeps a delimiter and a word limit and applies them to each text it is given; the list is
 * computed again on every call and nothing is cached.
 */
package com.dorsadex.nlp.ssi;

import java.util.List;

/**
 * Candidates of a text: its runs of up to {@code limit} consecutive words, longest first (see
 * {@link Utils#getWordCombinations(String, String, int)}).
 */
public class WordSubsequences {

  private final String delimiter;
  private final int limit;

  /**
   * @param delimiter regex of the separators between words
   * @param limit     maximum number of words of a candidate
   */
  public WordSubsequences(String delimiter, int limit) {
    this.delimiter = delimiter;
    this.limit = limit;
  }

  public List<String> getSubsequences(String text) {
    return Utils.getWordCombinations(text, delimiter, limit);
  }
}
