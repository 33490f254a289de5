/*
 * Runs classification inside a UIMA pipeline by loading a GenericPythonOutcomeClassifier from a
 * training directory through a new builder. A nested Builder creates its descriptions.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.nlp.uima.api.annotator.BaseClassifyAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.ml.Classifier;

/**
 * Annotator used to invoke the generic python classifier to create a classification result using
 * {@link GenericPythonOutcomeClassifier}.
 */
public class GenericPythonClassifyAnnotator extends BaseClassifyAnnotator {

    @Override
    protected Classifier<String> createClassifier(File modelFile) throws ResourceInitializationException {
        try {
            GenericPythonOutcomeClassifierBuilder builder = new GenericPythonOutcomeClassifierBuilder();
            // Loading from the directory keys the classifier cache by the directory's absolute
            // path.
            return builder.loadClassifierFromTrainingDirectory(modelFile);
        } catch (IOException e) {
            // Loading failures surface as ResourceInitializationException, which the UIMA
            // initialisation contract expects.
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * Simple builder for generic python classify annotator.
     */
    public static class Builder extends BaseClassifyAnnotator.Builder<GenericPythonClassifyAnnotator> {

        public Builder() {
            // Leaves the model file null, so it must be supplied later through the inherited
            // builder methods.
            this(null);
        }

        public Builder(String modelFile) {
            super(GenericPythonClassifyAnnotator.class, modelFile);
        }
    }
}
