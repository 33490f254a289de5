/*
 * Builds UnifiedStringOutcomeClassifier from the encoders set on it, and locates the training data
 * file that UnifiedEncodedDataWriter produces.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.jar.EncodingJarClassifierBuilder;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Билдер для {@link UnifiedStringOutcomeClassifier}. Создает {@link UnifiedStringOutcomeClassifier}
 */
public class UnifiedStringOutcomeClassifierBuilder extends EncodingJarClassifierBuilder<List<UnifiedFeature>, String, String> {

    private static Logger logger = LoggerFactory.getLogger(UnifiedStringOutcomeClassifierBuilder.class);


    @Override
    public File getTrainingDataFile(File dataDir) {
        // Same name as the writer's default file, so data written with its one-argument
        // constructor is found here.
        return new File(dataDir, "unified.training");
    }


    @Override
    public void trainClassifier(File training, String... modelParameters) {
        logger.info("@@@@@  trainClassifier. Dir : {}", training.getAbsolutePath());
    }


    @Override
    protected Classifier newClassifier() {
        // Uses the encoders set through the inherited setters, as the writer's constructor does.
        return new UnifiedStringOutcomeClassifier(featuresEncoder, outcomeEncoder);
    }
}
