package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.ml.DataWriter;

/**
 * Converts a JSON annotated with features to Vowpal-format training data, written through a
 * {@link VowpalDataWriter} into the model folder.
 */
public class ConvertJSON2VowpalAnnotator extends ConvertJSON2LibLinearAnnotator {
    /**
     * Mode of classification. By default is {@code multiClass = false} and the classification will be two-class.
     * This setup is needed to configure labeling correctly.
     */
    public static final String PARAM_MULTICLASS_CLASSIFICATION = "multiClassClassification";

    /**
     * When false, the data writer labels outcomes -1 and 1. When true, it numbers them 1, 2, 3 in
     * order of first appearance.
     */
    @ConfigurationParameter(name = PARAM_MULTICLASS_CLASSIFICATION, defaultValue = "false")
    private boolean multiClassClassification;

    /**
     * The strings "modelFolder" and "featureSource" must match the configuration parameter names
     * declared by the parent annotator.
     */
    public static AnalysisEngineDescription getDescription(
            String mlModelDir,
            String featureSource,
            boolean multiClassClassification) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                ConvertJSON2VowpalAnnotator.class,
                "modelFolder",
                mlModelDir,
                "featureSource",
                featureSource,
                PARAM_MULTICLASS_CLASSIFICATION,
                multiClassClassification);
    }

    /**
     * This overload leaves multiClassClassification at its default of false, so the output uses
     * binary labels.
     */
    public static AnalysisEngineDescription getDescription(String mlModelDir, String classOrderModelDir)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                ConvertJSON2VowpalAnnotator.class,
                "modelFolder",
                mlModelDir,
                "preferredClassOrderJson",
                classOrderModelDir);
    }

    /**
     * Creates a {@link VowpalDataWriter}; outcomes are encoded by {@link VWOutcomeEncoder}
     * (see {@link VWOutcomeEncoder#finalizeOutcomeSet(File)}).
     * Format examples of outcome-lookup.txt: <code>-1 NO\n1 YES\n</code> or <code>1 <date-of-statement>\n2 TO\n3 O\n</code>.
     */
    @Override
    protected DataWriter<String> createDataWriter(File modelDirectory) throws IOException {
        // A fresh writer, and with it a fresh outcome encoder, is built per call, so label
        // numbering starts over for each model directory.
        return new VowpalDataWriter(modelDirectory, multiClassClassification);
    }

}
