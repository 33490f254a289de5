/*
 * Maps features to escaped name/number pairs for Vowpal Wabbit. Numeric values keep their number,
 * while any other value is folded into the name as a binary feature with value 1.0.
 */
package com.dorsadex.nlp.uima.vowpal;

import static com.dorsadex.nlp.uima.vowpal.VowpalUtils.escape;

import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.UnifiedEncodedFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class VowpalFeatureEncoder implements FeaturesEncoder<List<NameNumber>> {

  @Override
  public List<NameNumber> encodeAll(Iterable<Feature> features) {
    List<NameNumber> ret = new ArrayList<>();
    for (Feature feature : features) {
      String name = feature.getName();
      Object value = feature.getValue();
      if (value instanceof Number) {
        ret.add(new NameNumber(escape(name), (Number) value));
      } else {
        // A non-numeric feature becomes name_value, or just the value when the name is null. For
        // example, name pos with value NN gives pos_NN with 1.0.
        StringBuilder buf = new StringBuilder();
        if (name != null) {
          buf.append(name);
        }
        if (name != null) {
          buf.append("_");
        }
        buf.append(value.toString());
        ret.add(new NameNumber(escape(buf.toString()), 1.0));
      }
    }
    return ret;
  }

  @Override
  public String encodeFeatureName(String featureName) {
    return escape(featureName);
  }

  @Override
  public List<UnifiedEncodedFeature> encodeUnifiedAll(Iterable<Feature> features) {
    // Built on encodeAll, so the unified features carry the same escaped names and numbers as the
    // Vowpal Wabbit pairs.
    return encodeAll(features).stream()
        .map(feature -> new UnifiedEncodedFeature(feature.getName(), feature.getNumber().doubleValue()))
        .collect(Collectors.toList());
  }

  public void finalizeFeatureSet(File modelFolder) {
    // No state to save
  }

}
