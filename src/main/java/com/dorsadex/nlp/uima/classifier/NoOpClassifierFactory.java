/*
 * Supplies a ClearTK classifier factory whose classifiers produce no result: each createClassifier
 * call returns a new NoOpClassifier, and its classify and score return null for any feature list.
 */
package com.dorsadex.nlp.uima.classifier;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.cleartk.ml.Classifier;
import org.cleartk.ml.ClassifierFactory;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Feature;

public class NoOpClassifierFactory implements ClassifierFactory<String> {

    @Override
    public Classifier<String> createClassifier() throws IOException {
        return new NoOpClassifier();
    }

    /**
     * Inner (non-static) class, so each instance is tied to the factory instance that created it.
     */
    public class NoOpClassifier implements Classifier<String> {

        @Override
        public String classify(List<Feature> features) throws CleartkProcessingException {
            return null;
        }

        @Override
        public Map<String, Double> score(List<Feature> features) throws CleartkProcessingException {
            return null;
        }
    }
}
