package com.dorsadex.nlp.uima.api.wrapper;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.SequenceDataWriter;

/**
 * Supplies the data writer, the annotators for classifying, converting and rebalancing, and the
 * flags that control evaluation.
 */
public interface IMlConfig {

    Class<?extends SequenceDataWriter<?>> getFeatureDataWriter();

    AnalysisEngineDescription getClassifyAnnotator(String modelDirectory) throws ResourceInitializationException;

    AnalysisEngineDescription getFeatureConverter(String name, Map<String, Object> parameters) throws ResourceInitializationException;

    boolean isSingleValueBased();

    // defines how the items from the gold and actual results sets should be compared
    boolean isValueBasedEvaluation();
    boolean isCaseSensitive();
    boolean isPuncCharPrefixSuffixIncluded();

    boolean isRebalancingNeeded();

    /**
     * Only meaningful when isRebalancingNeeded returns true; BaseMlConfig throws here unless this
     * method is overridden.
     */
    AnalysisEngineDescription getRebalancer(String trainingDataDirectory) throws ResourceInitializationException;

    boolean isNormalizeScore();
}
