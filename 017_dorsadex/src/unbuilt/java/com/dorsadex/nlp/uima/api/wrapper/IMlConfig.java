/*
 * Declares the settings a machine-learning pipeline reads: the sequence data writer class, the
 * processor for an annotation type, how a feature converter is built from feature and outcome
 * names, types and sources, and boolean switches for evaluation, case, punctuation, rebalancing
 * and score normalization.
 */
package com.dorsadex.nlp.uima.api.wrapper;

import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

public interface IMlConfig {


    Class<? extends SequenceDataWriter<?>> getFeatureDataWriter();

    AutoMLProcessor getClassifyProcessor(String annotationType);

    FeatureConverter getFeatureConverter(String featureName, String outcomeType, String featureType, String featureSource, String outcomeSource);

    boolean isSingleValueBased();

    boolean isValueBasedEvaluation();

    boolean isCaseSensitive();

    boolean isPuncCharPrefixSuffixIncluded();

    boolean isRebalancingNeeded();

    boolean isNormalizeScore();
}
