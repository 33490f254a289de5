/*
 * Holds the settings of a hyperparameters sensitivity run and turns the classifier's parameter
 * grid into named experiments. Both generate methods walk
 * getParamGridCombinationsWithExplanation() the same way and number entries exp1, exp2, and so on.
 * As a result, one key names the same combination in both maps whenever the grid returns its
 * combinations in the same order. The Builder takes only the classifier, so folds, bootstrap ratio
 * and iterations hold the defaults below.
 */
package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.ml.ParamGridClassifier;
import com.dorsadex.vds.sdk.api.nlp.classifier.ParametersCombinationDefinition;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hyperparameters sensitivity analysis: the model is trained once per parameter combination of the
 * classifier's grid, evaluated over numberOfFolds folds, and the statistics of each fold are
 * bootstrapped.
 */
public class HyperparametersSensitivityConfiguration {

    private static final int DEFAULT_NUMBER_OF_FOLDS = 5;
    private static final double DEFAULT_BOOTSTRAP_TEST_SET_RATIO = 0.25;
    private static final int DEFAULT_NUMBER_OF_BOOTSTRAP_ITERATIONS = 100;

    private final ParamGridClassifier classifier;
    private int numberOfFolds = DEFAULT_NUMBER_OF_FOLDS;
    private double bootstrapTestSetRatio = DEFAULT_BOOTSTRAP_TEST_SET_RATIO;
    private int numberOfBootstrapIteration = DEFAULT_NUMBER_OF_BOOTSTRAP_ITERATIONS;

    private HyperparametersSensitivityConfiguration(ParamGridClassifier classifier) {
        this.classifier = classifier;
    }

    /**
     * One experiment per combination of the grid, named exp1, exp2, ...: its training arguments,
     * e.g. "-s 1 -c 0.5" gives [-s, 1, -c, 0.5].
     */
    public Map<String, List<String>> generateExperimentsConfigurationMap() {
        Map<String, List<String>> experiments = new LinkedHashMap<>();
        for (ParametersCombinationDefinition combination : classifier.getParamGridCombinationsWithExplanation()) {
            // The key uses the map size before the put, so keys run exp1, exp2, ... and never
            // collide. Trim drops edge spaces before the split, so " -s 1 " gives [-s, 1], while
            // an empty args string gives one empty argument. The list is fixed-size, backed by the
            // split array.
            experiments.put("exp" + (experiments.size() + 1), Arrays.asList(combination.getParametersArgs().trim().split("\\s+")));
        }
        return experiments;
    }

    public Map<String, String> getDefinitionForAllExperiments() {
        Map<String, String> definitions = new LinkedHashMap<>();
        for (ParametersCombinationDefinition combination : classifier.getParamGridCombinationsWithExplanation()) {
            // Numbered exactly like generateExperimentsConfigurationMap, but each experiment maps
            // to the combination's readable definition instead of its argument list.
            definitions.put("exp" + (definitions.size() + 1), combination.getParametersDefinition());
        }
        return definitions;
    }

    public int getNumberOfFolds() {
        return numberOfFolds;
    }

    public double getBootstrapTestSetRatio() {
        return bootstrapTestSetRatio;
    }

    public int getNumberOfBootstrapIteration() {
        return numberOfBootstrapIteration;
    }

    public static class Builder {
        private final HyperparametersSensitivityConfiguration configuration;

        public Builder(ParamGridClassifier classifier) {
            configuration = new HyperparametersSensitivityConfiguration(classifier);
        }

        /**
         * Returns the very instance the constructor made, so each Builder yields one configuration
         * object.
         */
        public HyperparametersSensitivityConfiguration build() {
            return configuration;
        }
    }
}
