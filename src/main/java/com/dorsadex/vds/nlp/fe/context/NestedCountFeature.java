/*
 * A ContextFeature that also carries a final countedValue string, set once in the constructor
 * beside the name and the wrapped feature.
 */
package com.dorsadex.vds.nlp.fe.context;

import org.cleartk.ml.Feature;

public class NestedCountFeature extends ContextFeature {
  private static final long serialVersionUID = 1L;

  public final String countedValue;

  public NestedCountFeature(String name, Feature value, String countedValue) {
    super(name, value);

    this.countedValue = countedValue;
  }
}
