/*
 * Configures the LibLinear machine-learning setup. It chooses the per-document feature data
 * writer, builds the classify and feature-conversion steps either as UIMA annotator descriptions
 * or as processor objects, and builds the rebalancing annotator. Score normalisation is switched
 * on at construction, and the shared normalizeScore setting is passed to both classify variants.
 * The remaining settings come from BaseMlConfig and are shown in toString.
 */
package com.dorsadex.nlp.uima.liblinear.config;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.api.writer.UnifiedStringOutcomeClassifierBuilder;
import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;
import com.dorsadex.nlp.uima.liblinear.LibLinearClassifyProcessor;
import com.dorsadex.nlp.uima.liblinear.LibLinearRebalanceTrainingSetAnnotator;
import com.dorsadex.nlp.uima.liblinear.LibLinerClassifyAnnotator;
import com.dorsadex.nlp.uima.pipeline.constants.ConfigurationConstants;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.io.IOException;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;

public class LibLinearMLConfig extends BaseMlConfig {

    public LibLinearMLConfig() {
        // Normalisation is on by default. Callers can still change it through the inherited setter
        // afterwards.
        setNormalizeScore(true);
    }

    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter() {
        return AutoMLUnifiedPerDocumentDataWriter.class;
    }

    /**
     * The annotator form of classification, for use inside a UIMA pipeline. getClassifyProcessor
     * builds the equivalent processor object with the same normalisation flag.
     */
    public AnalysisEngineDescription getClassifyAnnotator(String resourceDirPath)
            throws ResourceInitializationException {
        return new LibLinerClassifyAnnotator.Builder()
                .modelFile(resourceDirPath)
                .normalizeScore(normalizeScore)
                .build();
    }

    @Override
    public AutoMLProcessor getClassifyProcessor(String modelFolder) {
        return new LibLinearClassifyProcessor(modelFolder, normalizeScore);
    }

    /**
     * Looks up the preferred outcome order and the l2NormFile path in runtimeParameters. A missing
     * key passes null, and a non-String value fails the cast with ClassCastException.
     */
    public AnalysisEngineDescription getFeatureConverter(String feFolderPath, Map<String, Object> runtimeParameters)
            throws ResourceInitializationException {
        return ConvertJSON2LibLinearAnnotator.getDescription(feFolderPath,
                (String) runtimeParameters.get(ConfigurationConstants.PREFERRED_OUTCOMES_ORDER),
                (String) runtimeParameters.get("l2NormFile"));
    }

    public ConvertJSON2LibLinearProcessor getFeatureConverter(String feFolderPath, String tfidfFolder,
                                                              String preferredOutcomesOrder, String l2NormFilePath) {
        return new ConvertJSON2LibLinearProcessor(feFolderPath, tfidfFolder, preferredOutcomesOrder, l2NormFilePath);
    }

    public AnalysisEngineDescription getRebalancer(String resourceDirPath) throws ResourceInitializationException {
        try {
            // The resample configuration is passed to the annotator as JSON text. A serialization
            // IOException comes out as a ResourceInitializationException.
            return LibLinearRebalanceTrainingSetAnnotator.getDescription(resourceDirPath,
                    JsonSerializationUtil.writeObjectToString(resampleConfiguration));
        } catch (IOException e) {
            throw new ResourceInitializationException();
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("singleValueBased", singleValueBased)
                .add("resampleConfiguration", resampleConfiguration)
                .add("normalizeScore", normalizeScore)
                .add("isValueBasedEvaluation", isValueBasedEvaluation)
                .add("isCaseSensitive", isCaseSensitive)
                .add("isPuncCharPrefixSuffixIncluded", isPuncCharPrefixSuffixIncluded)
                .toString();
    }

    /**
     * Returns the builder's fully qualified class name as a string rather than a Class object.
     */
    public String getOutcomeClassifierBuilderClassName() {
        return UnifiedStringOutcomeClassifierBuilder.class.getName();
    }
}
