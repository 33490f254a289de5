package com.dorsadex.nlp.ssi;

/**
 * Judges a candidate string.
 */
public interface Checker {

  /**
   * @param str candidate
   * @return the confidence (0 to 100) that the candidate is an entity, or -1 to reject it
   */
  int check(String str);
}
