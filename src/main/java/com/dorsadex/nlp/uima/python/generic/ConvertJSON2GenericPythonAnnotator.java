/*
 * Acts as the UIMA annotator form of the generic Python feature converter. It reuses the LibLinear
 * JSON conversion but writes output through GenericPythonOutcomeDataWriter. The two getDescription
 * factories build engine descriptions with or without a preferred class order.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.ml.DataWriter;

/**
 * Annotator which converts features to SVM framework format.
 */
public class ConvertJSON2GenericPythonAnnotator extends ConvertJSON2LibLinearAnnotator {

    /**
     * Without the class-order parameter, the annotator runs with whatever default the inherited
     * field has.
     */
    public static AnalysisEngineDescription getDescription(String modelFolder)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ConvertJSON2GenericPythonAnnotator.class,
                "modelFolder", modelFolder);
    }

    public static AnalysisEngineDescription getDescription(String modelFolder, String preferredClassOrderJson)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ConvertJSON2GenericPythonAnnotator.class,
                "modelFolder", modelFolder,
                "preferredClassOrderJson", preferredClassOrderJson);
    }

    @Override
    protected DataWriter<String> createDataWriter(File modelFolder) throws IOException {
        // preferredClassOrderJson is the inherited field filled from the "preferredClassOrderJson"
        // parameter set in getDescription.
        return new GenericPythonOutcomeDataWriter(modelFolder, preferredClassOrderJson);
    }
}
