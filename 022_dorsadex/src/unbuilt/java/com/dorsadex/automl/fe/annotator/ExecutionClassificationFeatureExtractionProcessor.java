/*
 * Scores a document with a ClearTK classifier loaded from a jar and adds one document-wide label
 * per outcome. initialize loads the classifier after the base class has initialised, and destroy
 * closes it when it is Closeable, so process belongs between those two calls. process makes the
 * document writable with gold elements hidden, runs the base class's start step, its own scoring
 * step and the base end step, then sets back the mode it found. Scores can pass through a logistic
 * sigmoid when the builder turns that on.
 */
package com.dorsadex.automl.fe.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;

import org.cleartk.ml.Classifier;
import org.cleartk.ml.Feature;
import org.cleartk.ml.jar.JarClassifierFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts features for classification according to configuration of Feature Extractors, scores them with the model
 * and adds a document-wide label for each outcome.
 */
public class ExecutionClassificationFeatureExtractionProcessor extends BaseClassificationFeatureExtractionProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Set in initialize and null before it, so documentProcessing depends on initialize having
     * run.
     */
    private Classifier<String> classifier;
    private String classifierJarPath;
    private boolean needToNormalizeScore;

    public ExecutionClassificationFeatureExtractionProcessor(final Builder builder) {
        super(builder);
        this.classifierJarPath = builder.classifierJarPath;
        this.needToNormalizeScore = builder.needToNormalizeScore;
    }

    @Override
    @OnInit
    public void initialize() {
        // The base class initialises first, then the classifier is loaded.
        super.initialize();

        JarClassifierFactory factory = new JarClassifierFactory();
        factory.setClassifierJarPath(classifierJarPath);
        try {
            classifier = factory.createClassifier();
        } catch (IOException e) {
            logger.warn("Classifier cannot be created");
            // A missing or unreadable jar ends initialisation with an SdkException wrapping the
            // IOException.
            throw new SdkException(e);
        }
    }

    private void createClassifier() {
        JarClassifierFactory factory = new JarClassifierFactory();
        factory.setClassifierJarPath(classifierJarPath);
        try {
            classifier = factory.createClassifier();
        } catch (IOException e) {
            logger.warn("Classifier cannot be created");
            throw new SdkException(e);
        }
    }

    @Override
    public void process(final Document document) {
        try {
            AutoMLDocument automlDocument = (AutoMLDocument) document;
            DocumentMode mode = automlDocument.getMode();
            // Labels are added further down, so the document is made writable, and gold elements
            // are hidden during extraction and scoring.
            automlDocument.setMode(new DocumentMode().readOnly(false).showGoldElements(false));

            startDocumentProcessing(automlDocument);
            documentProcessing(automlDocument);
            endDocumentProcessing(automlDocument);

            // Restores the mode saved above for whatever processes the document next.
            automlDocument.setMode(mode);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    protected void documentProcessing(AutoMLDocument document) {
        List<Feature> features = extractFeatures(document);

        try {
            Map<String, Double> scores = classifier.score(features);

            // Sorting by outcome name fixes the order in which labels are added, whatever order
            // the score map iterates in.
            scores.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEachOrdered(entry -> {
                        String name = entry.getKey();
                        double score = normalize(entry.getValue());

                        // Each label spans the whole text, from 0 to its length; an empty text
                        // gives a zero-width label at 0.
                        document.add(Label.descriptor()
                                .setBegin(0).setEnd(document.getText().length())
                                .setName(name).setScore(score));
                    });
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    // logistic sigmoid when normalization is enabled
    private double normalize(double value) {
        if (needToNormalizeScore) {
            // For example, a raw score of 0 becomes 0.5, 2 becomes about 0.88 and -2 about 0.12;
            // the result stays between 0 and 1.
            return 1.0 / (1 + Math.exp(-value));
        }
        return value;
    }

    @Override
    @OnDestroy
    public void destroy() {
        super.destroy();

        // Only a Closeable classifier is closed; a failure while closing is logged at info level
        // and not rethrown.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                logger.info(e.getMessage(), e);
            }
        }
    }

    public static class Builder extends BaseClassificationFeatureExtractionProcessor.Builder<ExecutionClassificationFeatureExtractionProcessor, Builder> {

        private String classifierJarPath;
        /**
         * Off by default, so raw classifier scores go on the labels unless the builder asks
         * otherwise.
         */
        private boolean needToNormalizeScore = false;

        public Builder classifierJarPath(final String classifierJarPath) {
            this.classifierJarPath = classifierJarPath;
            return this;
        }

        /**
         * Whether classifier scores are passed through a sigmoid before being set on the labels.
         */
        public Builder needToNormalizeScore(boolean needToNormalizeScore) {
            this.needToNormalizeScore = needToNormalizeScore;
            return this;
        }

        @Override
        public ExecutionClassificationFeatureExtractionProcessor build() {
            return new ExecutionClassificationFeatureExtractionProcessor(this);
        }

    }

}
