/*
 * Holds the marker string for the start of a sequence.
 */
package com.dorsadex.nlp.uima.api;

public interface FeatureConstants {

  String BEGIN_OF_SEQUENCE = "__BOS__";

}
