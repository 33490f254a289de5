/*
 * Sets the contract of a classifier builder. It locates training data in a directory, trains a
 * classifier, packages it, saves its own settings, and loads the classifier back from a stream or
 * from the directory. The features and outcome encoders it holds convert between plain values and
 * the encoded types of the training data.
 */
package com.dorsadex.mlbridge.ml;

import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Trains a classifier from the training data a data writer left in a directory, packages it, and
 * loads it back.
 */
public interface ClassifierBuilder<ENCODED_FEATURES_TYPE, OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> {

    File getTrainingDataFile(File trainingDirectory);

    /**
     * The training arguments are passed through to the trainer as given.
     */
    void trainClassifier(File trainingDirectory, String... trainingArguments) throws Exception;

    void packageClassifier(File trainingDirectory) throws IOException;

    /**
     * Reads an already packaged classifier from the stream. The directory variant below opens the
     * directory's packaged file itself.
     */
    Classifier<OUTCOME_TYPE> loadClassifier(InputStream classifierStream) throws IOException;

    Classifier<OUTCOME_TYPE> loadClassifierFromTrainingDirectory(File trainingDirectory) throws IOException;

    void saveToTrainingDirectory(File trainingDirectory) throws IOException;

    void setFeaturesEncoder(FeaturesEncoder<ENCODED_FEATURES_TYPE> featuresEncoder);

    void setOutcomeEncoder(OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> outcomeEncoder);

    FeaturesEncoder<ENCODED_FEATURES_TYPE> getFeaturesEncoder();

    OutcomeEncoder<OUTCOME_TYPE, ENCODED_OUTCOME_TYPE> getOutcomeEncoder();
}
