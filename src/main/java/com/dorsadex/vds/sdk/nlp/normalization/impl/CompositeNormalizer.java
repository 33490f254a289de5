package com.dorsadex.vds.sdk.nlp.normalization.impl;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.normalization.Normalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CompositeNormalize normalizer allows to create sequences of normalizers and apply them.
 * Every next normalizer will be applied to the result of the preceding normalizer (except for the first one,
 * of course). It allows to build complex normalization pipelines in easy way.
 */
@Api
@Experimental
public class CompositeNormalizer implements Normalizer {

  private List<Normalizer> normalizers = new ArrayList<>();

  /**
   * Argument order is application order; with no arguments normalize returns its input unchanged.
   */
  public CompositeNormalizer(Normalizer... normalizers) {
    this.normalizers = Arrays.asList(normalizers);
  }

  @Override
  public String normalize(String text) {
    // A null from one step is passed into the next step, so every later step must accept null.
    String result = text;
    for (Normalizer normalizer : normalizers) {
      // each next normalizer is applied to results of the previous normalizer
      result = normalizer.normalize(result);
    }
    return result;
  }
}
