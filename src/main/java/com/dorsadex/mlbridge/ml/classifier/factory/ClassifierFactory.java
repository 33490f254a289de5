/*
 * Supplies a classifier for outcome type O. Creating it may read a model, which is why it can
 * throw an IOException.
 */
package com.dorsadex.mlbridge.ml.classifier.factory;

import com.dorsadex.mlbridge.ml.Classifier;

import java.io.IOException;

/**
 * Creates the classifier a component scores with.
 */
public interface ClassifierFactory<O> {

    Classifier<O> createClassifier() throws IOException;
}
