/*
 * Loads a LibLinear string-outcome classifier from a model directory for the annotator base class,
 * and supplies a builder that passes an optional label order on to the base builder.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.nlp.uima.api.annotator.BaseClassifyAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.Classifier;
import org.cleartk.ml.liblinear.LibLinearStringOutcomeClassifierBuilder;

public class LibLinerClassifyAnnotator extends BaseClassifyAnnotator {

  @Override
  protected Classifier<String> createClassifier(File modelDirectory) throws ResourceInitializationException {
    Classifier<String> classifier;
    try {
      @SuppressWarnings("deprecation")
      LibLinearStringOutcomeClassifierBuilder builder = new LibLinearStringOutcomeClassifierBuilder();
      // Any IOException while reading the model is wrapped, so annotator initialization fails with
      // a ResourceInitializationException instead.
      classifier = builder.loadClassifierFromTrainingDirectory(modelDirectory);
    } catch (IOException e) {
      throw new ResourceInitializationException(e);
    }
    return classifier;
  }

    public static class Builder extends BaseClassifyAnnotator.Builder<LibLinerClassifyAnnotator> {

        public Builder() {
            // No label order is given: null goes on to the base builder.
            this(null);
        }

        public Builder(String labelOrder) {
            super(LibLinerClassifyAnnotator.class, labelOrder);
        }

    }
}
