/*
 * Binds the shared classify step of BaseClassifyProcessor to LibLinear: the base class calls
 * createClassifier with a training directory and uses the string-outcome classifier it returns.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.annotator.BaseClassifyProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;

/**
 * Classifies the document's instances with the LibLinear model of the given folder, as
 * LibLinerClassifyAnnotator does for the UIMA pipeline.
 */
public class LibLinearClassifyProcessor extends BaseClassifyProcessor {

    public LibLinearClassifyProcessor(String modelFileFolder, boolean normalizeScore) {
        this.modelFileFolder = modelFileFolder;
        this.normalizeScore = normalizeScore;
    }

    @Override
    protected Classifier<String> createClassifier(final File trainingDirectory) {
        try {
            return new LibLinearStringOutcomeClassifierBuilder().loadClassifierFromTrainingDirectory(trainingDirectory);
        } catch (IOException e) {
            // A model directory that fails to load surfaces as the unchecked SdkException, because
            // the overridden method declares no IOException.
            throw new SdkException(e);
        }
    }
}
