/*
 * Binds the classify step of BaseClassifyProcessor to the generic Python model: the base class
 * asks createClassifier for a string-outcome classifier built from a training directory.
 */
package com.dorsadex.nlp.uima.python.generic;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.annotator.BaseClassifyProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;

/**
 * Classifies the document's instances with the generic Python model of the given folder, as
 * GenericPythonClassifyAnnotator does for the UIMA pipeline. The loaded classifier holds a python
 * bridge; destroy() closes it (for real while training, otherwise the classifier cache closes it
 * at shutdown).
 */
public class GenericPythonClassifyProcessor extends BaseClassifyProcessor {

    public GenericPythonClassifyProcessor(String modelFileFolder, boolean normalizeScore) {
        this.modelFileFolder = modelFileFolder;
        this.normalizeScore = normalizeScore;
    }

    @Override
    protected Classifier<String> createClassifier(final File trainingDirectory) {
        try {
            return new GenericPythonOutcomeClassifierBuilder().loadClassifierFromTrainingDirectory(trainingDirectory);
        } catch (IOException e) {
            // An IOException from loading the model is rethrown as the unchecked SdkException,
            // because the overridden signature declares no checked exception.
            throw new SdkException(e);
        }
    }
}
