/*
 * Classifier builder for string outcomes over lists of UnifiedFeature. It fixes the training data
 * file name and builds the classifier from the encoders held by the base class.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.io.File;
import java.util.List;

import org.cleartk.ml.jar.EncodingJarClassifierBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedStringOutcomeClassifierBuilder extends EncodingJarClassifierBuilder<UnifiedStringOutcomeClassifier, List<UnifiedFeature>, String, String> {
    private static Logger LOGGER = LoggerFactory.getLogger(UnifiedStringOutcomeClassifierBuilder.class);


    @Override
    public File getTrainingDataFile(File dir) {
        return new File(dir, "unified.training");
    }

    @Override
    public void trainClassifier(File dir, String... trainingArguments) throws Exception {
        LOGGER.info("@@@@@  trainClassifier. Dir : {}", dir.getAbsolutePath());
    }

    @Override
    protected UnifiedStringOutcomeClassifier newClassifier() {
        // Hands over the feature and outcome encoders set up in the inherited builder state.
        return new UnifiedStringOutcomeClassifier(this.featuresEncoder, this.outcomeEncoder);
    }
}
