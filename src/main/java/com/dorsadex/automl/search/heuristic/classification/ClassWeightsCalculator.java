/*
 * Turns per-class document counts from a ClassificationFeatureResultsAggregator into class-weight
 * training arguments, giving each class the weight n / (k * n_c) so that rarer classes weigh more.
 * updateTrainingArguments copies the caller's arguments. Unless a "-w" argument is already
 * present, it appends one "-w<label>" and weight pair per class, followed by "-Name". Labels with
 * characters other than letters, digits, underscores and hyphens only trigger a warning and are
 * still emitted.
 */
package com.dorsadex.automl.search.heuristic.classification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassWeightsCalculator {
    private static final Logger logger = LoggerFactory.getLogger(ClassWeightsCalculator.class);
    private static final Pattern VALID_CLASS_LABEL_PATTERN = Pattern.compile("[a-z0-9_-]+",
            Pattern.CASE_INSENSITIVE);

    public List<String> updateTrainingArguments(List<String> trainingArguments,
                                                ClassificationFeatureResultsAggregator results) {
        // Works on a copy, so the caller's list is left unchanged; the copy is returned whether or
        // not weights are added.
        List<String> updatedTrainingArgs = new ArrayList<>(trainingArguments);

        // Any argument starting with "-w" counts as existing weights, and then nothing is
        // appended.
        if (trainingArguments.stream().anyMatch(t -> t.startsWith("-w"))) {
            logger.warn("Class weights already set!");
        } else {
            if (!hasValidClassLabels(results)) {
                logger.warn("Classification labels shouldn't include spaces or " +
                        "special characters.");
            }

            final double n = results.getNumberOfDocuments();
            final Set<String> classLabels = results.getClasses();
            final double k = classLabels.size();

            // Example: 100 documents, 2 classes, 20 in "spam" and 80 in "ham" give spam 100 / (2 *
            // 20) = 2.5 and ham 100 / (2 * 80) = 0.625. The arithmetic is in double, so a class
            // with zero documents gets an infinite weight.
            Map<String, Double> classWeights = classLabels.stream()
                    .collect(Collectors.toMap(className -> className,
                            className -> n / (k * results.getNumberOfDocuments(className))));

            List<String> classWeightArgs = new ArrayList<>();
            // Pairs follow the map's iteration order, which Collectors.toMap does not fix, so the
            // order of classes in the arguments can vary.
            classWeights.forEach((String clazz, Double weight) -> {
                classWeightArgs.add("-w" + clazz);
                classWeightArgs.add(String.valueOf(weight));
            });
            classWeightArgs.add("-Name");

            updatedTrainingArgs.addAll(classWeightArgs);
        }

        return updatedTrainingArgs;
    }

    private List<String> buildWeightArguments(ClassificationFeatureResultsAggregator results) {
        if (!hasValidClassLabels(results)) {
            logger.warn("Classification labels shouldn't include spaces or " +
                    "special characters.");
        }

        final double n = results.getNumberOfDocuments();
        final Set<String> classLabels = results.getClasses();
        final double k = classLabels.size();

        Map<String, Double> classWeights = classLabels.stream()
                .collect(Collectors.toMap(className -> className,
                        className -> n / (k * results.getNumberOfDocuments(className))));

        List<String> classWeightArgs = new ArrayList<>();
        classWeights.forEach((clazz, weight) -> {
            classWeightArgs.add("-w" + clazz);
            classWeightArgs.add(String.valueOf(weight));
        });
        classWeightArgs.add("-Name");
        return classWeightArgs;
    }

    private static List<String> buildWeightArgumentsFromMap(Map<String, Double> clazzWeights) {
        List<String> arguments = new ArrayList<>();
        clazzWeights.forEach((clazz, weight) -> {
            arguments.add("-w" + clazz);
            arguments.add(String.valueOf(weight));
        });
        arguments.add("-Name");
        return arguments;
    }

    private static double computeClassWeight(double n, double k, double n_c) {
        return k / (n_c * n);
    }

    /**
     * The pattern needs at least one character, so an empty label also fails the check.
     */
    private static boolean hasValidClassLabels(ClassificationFeatureResultsAggregator results) {
        return results.getClasses().stream()
                .allMatch(t -> VALID_CLASS_LABEL_PATTERN.matcher(t).matches());
    }
}
