/*
 * Contract for a machine-learning configuration: it names the sequence data writer class for
 * features, supplies a classify processor for a named pipeline, builds a feature converter from
 * four strings, and exposes evaluation, rebalancing and score-normalization flags.
 */
package com.dorsadex.nlp.uima.api.wrapper;

import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

public interface IMlConfig {

  Class<? extends SequenceDataWriter<?>> getFeatureDataWriter();

  AutoMLProcessor getClassifyProcessor(String pipelineName);

  FeatureConverter getFeatureConverter(
      String input,
      String target,
      String prefix,
      String suffix
  );

  boolean isSingleValueBased();

  boolean isValueBasedEvaluation();

  boolean isCaseSensitive();

  boolean isPuncCharPrefixSuffixIncluded();

  boolean isRebalancingNeeded();

  boolean isNormalizeScore();

}
