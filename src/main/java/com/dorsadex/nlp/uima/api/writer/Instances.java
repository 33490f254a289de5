package com.dorsadex.nlp.uima.api.writer;

import java.util.ArrayList;
import java.util.List;

import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;

/**
 * Utility classes for creating {@link Instance}s out of the various components
 * that make up an instance.
 * 
 */
public class Instances {

  /**
   * Zips the outcomes and feature lists by index into Instance objects. The texts list must be of
   * the same size, so 3, 3 and 2 throws IllegalArgumentException. Three empty lists give an empty
   * result.
   */
  public static <OUTCOME_TYPE> List<Instance<OUTCOME_TYPE>> toInstances(
      List<OUTCOME_TYPE> outcomes,
      List<List<Feature>> featureLists,
      List<String> texts) {
    int numInstances = outcomes.size();
    int numFeatureLists = featureLists.size();
    int numTexts = texts.size();
    if (numInstances == numFeatureLists && numInstances == numTexts) {
      List<Instance<OUTCOME_TYPE>> result = new ArrayList<>();
      for (int i = 0; i < numInstances; ++i) {
        result.add(new Instance<>(outcomes.get(i), featureLists.get(i)));
      }
      return result;
    } else {
      throw new IllegalArgumentException(
        String.format(
          "expected the same number of outcomes (%d) as featureLists (%d) as texts (%d)",
          numInstances,
          numFeatureLists,
          numTexts
      ));
    }
  }
}
