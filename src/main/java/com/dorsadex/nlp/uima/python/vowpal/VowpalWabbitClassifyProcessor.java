/*
 * Provides the classify step for Vowpal Wabbit models. The base processor holds the model folder
 * and score-normalization flag set here, and asks this subclass to load a classifier from a
 * training directory.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.annotator.BaseClassifyProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;

public class VowpalWabbitClassifyProcessor extends BaseClassifyProcessor {

    public VowpalWabbitClassifyProcessor(String modelFileFolder) {
        this.modelFileFolder = modelFileFolder;
    }

    public VowpalWabbitClassifyProcessor(String modelFileFolder, boolean normalizeScore) {
        this.modelFileFolder = modelFileFolder;
        // Sets the inherited normalizeScore field; the one-argument constructor leaves it at the
        // base class default.
        this.normalizeScore = normalizeScore;
    }

    /**
     * Loads the classifier with the Vowpal Wabbit string outcome classifier builder.
     * @param trainingDirectory directory holding the trained model
     * @return the loaded classifier
     */
    @Override
    protected Classifier<String> createClassifier(final File trainingDirectory) {
        try {
            final VowpalWabbitStringOutcomeClassifierBuilder classifierBuilder =
                    new VowpalWabbitStringOutcomeClassifierBuilder();
            return classifierBuilder.loadClassifierFromTrainingDirectory(trainingDirectory);
        } catch (IOException e) {
            // I/O failures while loading the model are rethrown as the unchecked SdkException,
            // with the original as cause.
            throw new SdkException(e);
        }
    }
}
