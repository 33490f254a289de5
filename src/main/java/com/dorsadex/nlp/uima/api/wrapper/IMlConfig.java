package com.dorsadex.nlp.uima.api.wrapper;

import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Supplies the data writer, the annotators for classifying, converting and rebalancing, and the
 * flags that control evaluation.
 */
public interface IMlConfig {

    Class<?extends SequenceDataWriter<?>> getFeatureDataWriter();

    AnalysisEngineDescription getClassifyAnnotator(String modelDirectory) throws ResourceInitializationException;

    AnalysisEngineDescription getFeatureConverter(String name, Map<String, Object> parameters) throws ResourceInitializationException;

    AutoMLProcessor getClassifyProcessor(String modelFolder);

    FeatureConverter getFeatureConverter(String modelFolder, String featureSource, String preferredOutcomesOrder, String l2NormFile);

    /**
     * The log norm file is used only by converters that override this form; the others ignore it.
     */
    default FeatureConverter getFeatureConverter(String modelFolder, String featureSource, String preferredOutcomesOrder, String l2NormFile, String logNormFile) {
        return getFeatureConverter(modelFolder, featureSource, preferredOutcomesOrder, l2NormFile);
    }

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
