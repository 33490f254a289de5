/*
 * Encodes named features for Vowpal Wabbit by hashing each name and replacing the hash with a
 * small integer index. encodeAll grows the shared mapping, giving each unseen hash the next index
 * from 1. encodeUnifiedAll and encodeFeatureName only read the mapping, so they return results
 * only for features encodeAll has already seen. Every encoded value passes through normalizeValue.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.nlp.uima.vowpal.NameNumber;
import com.google.common.collect.Lists;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.mlbridge.ml.codec.features.NormalizedFeaturesEncoder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.UnifiedEncodedFeature;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class VowpalWabbitFeatureEncoder implements
    FeaturesEncoder<List<NameNumber>>, HashingFeatureEncoder, NormalizedFeaturesEncoder {

  /**
   * Hash-to-index table shared by all encode calls and returned as-is by getMapping; names whose
   * hashes collide share one index.
   */
  protected final Long2IntOpenHashMap mapping = new Long2IntOpenHashMap();

  @Override
  public List<NameNumber> encodeAll(Iterable<Feature> sourceFeatures) {
    final List<NameNumber> encodedFeatures = new ArrayList<>();

    for (final Feature inputFeature : sourceFeatures) {
      final String fname = inputFeature.getName();
      final double fvalue = inputFeature.getValue();
      final long hash = FeatureExtractorHashUtils.generateHash(fname);
      int mapped = mapping.get(hash);
      if (!mapping.containsKey(hash)) {
        // Indices are dense and one-based in first-seen order because size is read before the put:
        // the first new hash gets 1, the next 2.
        mapped = mapping.size() + 1;
        mapping.put(hash, mapped);
      }
      encodedFeatures.add(new NameNumber(String.valueOf(mapped), normalizeValue(hash, fvalue)));
    }
    return encodedFeatures;
  }

  @Override
  public List<UnifiedEncodedFeature> encodeUnifiedAll(Iterable<Feature> sourceFeatures) {
    return Lists.newArrayList(sourceFeatures.iterator())
        .stream()
        .map(intpValue -> {
          final long hash = FeatureExtractorHashUtils.generateHash(intpValue.getName());
          final double value = intpValue.getValue();
          // Features whose hash was never mapped become null and are filtered out, so the result
          // can be shorter than the input.
          if (mapping.containsKey(hash)) {
            final String name = String.valueOf(mapping.get(hash));
            return new UnifiedEncodedFeature(name, normalizeValue(hash, value));
          } else {
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public String encodeFeatureName(String featureName) {
    long hash = FeatureExtractorHashUtils.generateHash(featureName);
    if (mapping.containsKey(hash)) {
      return String.valueOf(mapping.get(hash));
    }
    return null;
  }

  public void finalizeFeatureSet(File model) {

  }

  /**
   * normalize value based on feature hash
   * @param featureHash hash of the feature name
   * @param featureValue raw feature value
   * @return the value unchanged
   */
  public double normalizeValue(long featureHash, double featureValue) {
    // Identity here; the L2 and log-norm subclasses use the hash to look up per-feature data.
    return featureValue;
  }
  @Override
  public Long2IntOpenHashMap getMapping() {
    return mapping;
  }
}
