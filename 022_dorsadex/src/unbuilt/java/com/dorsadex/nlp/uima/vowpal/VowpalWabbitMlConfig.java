/*
 * Supplies the Vowpal Wabbit pieces of a UIMA training and classification pipeline: the class of
 * the sequence data writer, a classify annotator built from a model location, a converter from
 * JSON features to Vowpal input, and a training-set rebalancer. Most settings come from
 * BaseMlConfig. This class adds one multi-class flag, which is passed to the converter and
 * included in equals, hashCode and toString.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.SequenceDataWriter;

public class VowpalWabbitMlConfig extends BaseMlConfig {
    /**
     * Stays false unless the setter is called, and is read only when the feature converter
     * description is built.
     */
    private boolean isMultiClassClassification = false;

    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter() {
        return AutoMLVowpalPerDocumentDataWriter.class;
    }

    public AnalysisEngineDescription getClassifyAnnotator(String modelUrl) throws ResourceInitializationException {
        return new VowpalWabbitClassifyAnnotator.Builder().modelFile(modelUrl).normalizeScore(normalizeScore).build();
    }

    public AnalysisEngineDescription getFeatureConverter(String outputDir, Map<String, Object> parameters) throws ResourceInitializationException {
        // A missing "featureSource" entry is passed on as null, and a non-String value fails the
        // cast with ClassCastException.
        return ConvertJSON2VowpalAnnotator.getDescription(outputDir, (String) parameters.get("featureSource"), isMultiClassClassification);
    }

    public AnalysisEngineDescription getRebalancer(String outputDir) throws ResourceInitializationException {
        try {
            // The inherited resample configuration is handed to the rebalancer as a JSON string.
            return VWRebalanceTrainingSetAnnotator.getDescription(outputDir, JsonSerializationUtil.writeObjectToString(this.resampleConfiguration));
        }catch (IOException e){
            // A serialization failure is reported as a ResourceInitializationException, the only
            // checked exception this method declares.
            throw new ResourceInitializationException();
        }
    }

    public void setMultiClassClassification(boolean multiClassClassification) {
        isMultiClassClassification = multiClassClassification;
    }

    @Override
    public boolean equals(Object o) {
        // Inherited state is compared first, so two configs are equal only if the base fields
        // match and the multi-class flag matches too.
        if (!super.equals(o)) {
            return false;
        }
        if (!(o instanceof VowpalWabbitMlConfig)) {
            return false;
        }
        VowpalWabbitMlConfig that = (VowpalWabbitMlConfig) o;
        return isMultiClassClassification == that.isMultiClassClassification;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the flag, the same fields that equals compares.
        return Objects.hash(super.hashCode(), isMultiClassClassification);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("isMultiClassClassification", isMultiClassClassification)
                .add("singleValueBased", singleValueBased)
                .add("resampleConfiguration", resampleConfiguration)
                .add("normalizeScore", normalizeScore)
                .add("isValueBasedEvaluation", isValueBasedEvaluation)
                .add("isCaseSensitive", isCaseSensitive)
                .add("isPuncCharPrefixSuffixIncluded", isPuncCharPrefixSuffixIncluded)
                .toString();
    }
}
