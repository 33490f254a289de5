/*
 * Supplies the Vowpal Wabbit pieces for a machine-learning config: the per-document data writer
 * class, a classify processor and a feature converter that writes Vowpal input. The multi-class
 * flag from setMultiClassClassification is read only when a converter is built, so it must be set
 * before getFeatureConverter. The flag also takes part in equals, hashCode and toString.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.google.common.base.MoreObjects;
import com.dorsadex.mlbridge.ml.SequenceDataWriter;
import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;

import java.util.Objects;

/**
 * Config for building Vowpal Wabbit classifiers from Json data.
 */
public class VowpalWabbitMlConfig extends BaseMlConfig {

    private boolean isMultiClassClassification = false;

    @SuppressWarnings("UnusedDeclaration")
    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter() {
        return AutoMLUnifiedPerDocumentDataWriter.class;
    }
    
    @SuppressWarnings("UnusedDeclaration")
    public AutoMLProcessor getClassifyProcessor(
        String modelFileFolder) {
        // Passes the inherited normalizeScore flag so classification uses the same setting as this
        // config.
        return new VowpalWabbitClassifyProcessor(modelFileFolder, normalizeScore);
    }
    
    public FeatureConverter getFeatureConverter(String modelFolder, String featureSource, String preferredClassOrderJson, String l2NormFile, String logNormFile) {
        return new ConvertJson2VowpalProcessor.Builder().modelFolder(modelFolder)
                .featureSource(featureSource)
                .preferredClassOrderJson(preferredClassOrderJson)
                .l2NormFile(l2NormFile)
                .logNormFile(logNormFile)
                .multiClassClassification(isMultiClassClassification)
                .build();
    }

    /**
     * Passing null for the log-norm path makes StringUtils.isNotEmpty fail in the converter, so no
     * log-norm encoder is attached.
     */
    public FeatureConverter getFeatureConverter(String modelFolder, String featureSource, String preferredClassOrderJson, String l2NormFile) {
        return getFeatureConverter(modelFolder, featureSource, preferredClassOrderJson, l2NormFile, null);
    }

    public void setMultiClassClassification(boolean multiClassClassification) {
        isMultiClassClassification = multiClassClassification;
    }

    @Override
    public boolean equals(Object o) {
        // The superclass comparison runs before the type check, so its own handling of other types
        // decides first.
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
        // Hashes the same parts that equals compares, keeping the two consistent.
        return Objects.hash(super.hashCode(), isMultiClassClassification);
    }

    @Override
    public String toString() {
        // The multi-class flag is listed alongside the inherited settings.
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
