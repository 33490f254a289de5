/*
 * Checks a prediction, given as outcome scores, with a LibLinear classifier that is loaded from a
 * model folder or supplied directly. classify returns CORRECT_OUTCOME_INTEGER_VALUE or
 * INCORRECT_OUTCOME_INTEGER_VALUE from the classifier's label, or empty when there is nothing to
 * check.
 */
package com.dorsadex.vds.nlp.model.checker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cleartk.ml.Classifier;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.Feature;
import org.cleartk.ml.liblinear.LibLinearStringOutcomeClassifierBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckerClassifier {
    public static final Integer CORRECT_OUTCOME_INTEGER_VALUE = 1;
    public static final Integer INCORRECT_OUTCOME_INTEGER_VALUE = -1;
    private static final String NEGATIVE_OUTCOME = "N";
    private static final String OUTSIDE_OUTCOME = "O";
    private static final Logger logger = LoggerFactory.getLogger(CheckerClassifier.class);

    private Classifier<String> classifier;

    public CheckerClassifier(String modelFolderPath) throws IOException {
        this.classifier = new LibLinearStringOutcomeClassifierBuilder().loadClassifierFromTrainingDirectory(new File(modelFolderPath));
        logger.debug("Checker model classifier {} loaded", modelFolderPath);
    }

    /**
     * Takes an already built classifier instead of loading one from disk.
     */
    protected CheckerClassifier(Classifier<String> classifier) {
        this.classifier = classifier;
    }

    public Optional<Integer> classify(Map<String, Double> outcomeScores, List<Feature> features) throws CleartkProcessingException {
        // The outcome with the highest score is taken as the prediction, and an empty map yields
        // empty; on equal scores the winner depends on the map's iteration order.
        Optional<Map.Entry<String, Double>> mostScored = outcomeScores.entrySet().stream().max(Map.Entry.comparingByValue());
        if (!mostScored.isPresent()) {
            return Optional.empty();
        }

        String outcome = mostScored.get().getKey();
        // Predictions of N or O are not checked and give empty.
        if (NEGATIVE_OUTCOME.equals(outcome) || OUTSIDE_OUTCOME.equals(outcome)) {
            return Optional.empty();
        }

        // Every outcome score is appended to the caller's feature list as a feature named after
        // its outcome, so the list passed in is changed.
        outcomeScores.forEach((name, value) -> features.add(new Feature(name, value)));

        String result = classifier.classify(features);
        // Only the label S-correct counts as correct; any other label maps to -1.
        if ("S-correct".equals(result)) {
            return Optional.of(CORRECT_OUTCOME_INTEGER_VALUE);
        }
        return Optional.of(INCORRECT_OUTCOME_INTEGER_VALUE);
    }
}
