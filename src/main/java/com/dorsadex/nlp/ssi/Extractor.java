package com.dorsadex.nlp.ssi;

import java.util.List;

/**
 * Finds standard settlement instruction entities (account numbers, bank names) in a text.
 */
public interface Extractor {

  /**
   * @param str text to search
   * @return the entities found, with offsets in {@code str}, or null when there are none
   */
  List<AccNum> extract(String str);
}
