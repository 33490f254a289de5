/*
 * Vowpal Wabbit flavour of the ML configuration: it names the per-document data writer class,
 * creates the classify processor and builds the JSON-to-Vowpal feature converter. The inherited
 * normalizeScore goes to the classify processor, and the single extra flag, multi-class
 * classification, goes to the converter. equals, hashCode and toString add that flag to the
 * inherited settings.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.google.common.base.MoreObjects;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Objects;

public class VowpalWabbitMlConfig extends BaseMlConfig {
    /**
     * Defaults to false; it affects only the converter from getFeatureConverter and the equality
     * and string methods.
     */
    private boolean isMultiClassClassification = false;

    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter() {
        // A class is returned, not an instance, so the caller creates the writer itself.
        return AutoMLVowpalPerDocumentDataWriter.class;
    }

    public AutoMLProcessor getClassifyProcessor(String classifierPackDir) {
        // A new processor is made on each call, taking the current normalizeScore value.
        return new VowpalWabbitClassifyProcessor(classifierPackDir, normalizeScore);
    }

    public FeatureConverter getFeatureConverter(String modelFolder, String featureSource, String preferredClassOrderJson,
                                                String l2NormFile) {
        return new ConvertJSON2VowpalProcessor.Builder()
                .modelFolder(modelFolder)
                .featureSource(featureSource)
                .preferredClassOrderJson(preferredClassOrderJson)
                .l2NormFile(l2NormFile)
                .multiClassClassification(isMultiClassClassification)
                .build();
    }

    public void setMultiClassClassification(boolean multiClassClassification) {
        isMultiClassClassification = multiClassClassification;
    }

    @Override
    public boolean equals(Object o) {
        // The inherited fields are compared first; only if they match does the flag decide.
        if (!super.equals(o)) {
            return false;
        }

        if (!(o instanceof VowpalWabbitMlConfig)) {
            return false;
        }

        VowpalWabbitMlConfig that = (VowpalWabbitMlConfig) o;
        return (isMultiClassClassification == that.isMultiClassClassification);
    }

    @Override
    public int hashCode() {
        // Mixes the flag into the base hash so that configs that are equal under equals also hash
        // alike.
        return Objects.hash(super.hashCode(), isMultiClassClassification);
    }

    @Override
    public String toString() {
        // Besides the flag, lists the inherited settings so two configs can be told apart in logs.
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
