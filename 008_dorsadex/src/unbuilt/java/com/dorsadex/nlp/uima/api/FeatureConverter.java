/*
 * Declares a single no-argument, no-result processing step for implementations.
 */
package com.dorsadex.nlp.uima.api;

public interface FeatureConverter {

  void process();

}
