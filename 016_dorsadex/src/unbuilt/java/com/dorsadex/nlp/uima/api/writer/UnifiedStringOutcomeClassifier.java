/*
 * ClearTK jar classifier whose features encode to a list of UnifiedFeature and whose String
 * outcomes encode to String. It adds nothing beyond its base.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.util.List;

import org.cleartk.ml.encoder.features.FeaturesEncoder;
import org.cleartk.ml.encoder.outcome.OutcomeEncoder;
import org.cleartk.ml.jar.EncodingJarClassifier;

public class UnifiedStringOutcomeClassifier extends EncodingJarClassifier<List<UnifiedFeature>, String, String> {

  public UnifiedStringOutcomeClassifier(FeaturesEncoder<List<UnifiedFeature>> featuresEncoder, OutcomeEncoder<String, String> outcomeEncoder) {
    super(featuresEncoder, outcomeEncoder);
  }
}
