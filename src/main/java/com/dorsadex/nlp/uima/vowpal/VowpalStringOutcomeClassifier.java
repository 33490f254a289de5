/*
 * Scores a feature list with a loaded Vowpal Wabbit classifier and returns the scores keyed by
 * outcome label. The features are encoded and rendered as one example line, which VWClassifier
 * scores. The integer outcome keys in its result are then decoded back to strings through the
 * outcome encoder.
 */
package com.dorsadex.nlp.uima.vowpal;

import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.isEqualsToOne;
import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.isEqualsToZero;

import com.dorsadex.mlbridge.ml.classifier.BaseClassifier;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VowpalStringOutcomeClassifier extends BaseClassifier<List<NameNumber>, String, Integer> {
  public static final String MODEL_NAME = "model.vw";

  private final VWClassifier classifier;

  public VowpalStringOutcomeClassifier(VWClassifier classifier, OutcomeEncoder<String, Integer> outcomeEncoder,
     FeaturesEncoder<List<NameNumber>> featuresEncoder) {
    super(featuresEncoder, outcomeEncoder);
    this.classifier = classifier;
  }

  @Override
  public Map<String, Double> score(List<Feature> features) {
    List<NameNumber> encodedFeatures = featuresEncoder.encodeAll(features);
    StringBuilder sb = new StringBuilder();
    // The line opens with a fixed label 1 and the bar that starts the features, with no weight or
    // tag as written in training rows.
    sb.append("1 |");
    for (NameNumber nn : encodedFeatures) {
      // The rules match the training writer: null or 1 gives a bare name, zero is dropped, and
      // other values follow a colon, here written with toString.
      if (nn.getNumber() == null || isEqualsToOne(nn.getNumber().doubleValue())) {
        sb.append(' ').append(nn.getName());
      } else {
        if (nn.getNumber() != null && !isEqualsToZero(nn.getNumber().doubleValue())) {
          sb.append(' ').append(nn.getName()).append(':').append(nn.getNumber().toString());
        }
      }
    }
    return score(sb.toString());
  }

  /**
   * Takes a ready example line. If two codes decode to the same label, the entry seen later in
   * iteration order overwrites the earlier one.
   */
  public Map<String, Double> score(String features) {
    Map<Integer, Double> outcomeScores = classifier.score(features);
    Map<String, Double> ret = new HashMap<>();
    for (Map.Entry<Integer, Double> entry : outcomeScores.entrySet()) {
      ret.put(outcomeEncoder.decode(entry.getKey()), entry.getValue());
    }
    return ret;
  }

  public String decodeOutcome(int outcome) {
    return outcomeEncoder.decode(outcome);
  }

}
