/*
 * Holds the subset ratios, the seed count and the bootstrap settings, all at their defaults
 * because the Builder sets none. generateExperimentsConfigurationMap expands ratios times seeds
 * into named experiments, and getDefinitionForAllExperiments turns that map into readable
 * descriptions in the same order.
 */
package com.dorsadex.vds.sdk.run.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dataset sensitivity analysis: the model is trained on random subsets of the training set, of
 * growing size (trainingSetRatios) and each drawn with several random seeds; the statistics of each
 * experiment are then bootstrapped.
 */
public class DatasetSensitivityConfiguration {

    private static final double[] DEFAULT_TRAINING_SET_RATIOS = {0.2, 0.4, 0.6, 0.8, 1.0};
    private static final int DEFAULT_NUMBER_OF_SEEDS = 3;
    private static final double DEFAULT_BOOTSTRAP_TEST_SET_RATIO = 0.25;
    private static final int DEFAULT_NUMBER_OF_BOOTSTRAP_ITERATIONS = 100;

    private double[] trainingSetRatios = DEFAULT_TRAINING_SET_RATIOS;
    private int numberOfSeeds = DEFAULT_NUMBER_OF_SEEDS;
    private double bootstrapTestSetRatio = DEFAULT_BOOTSTRAP_TEST_SET_RATIO;
    private int numberOfBootstrapIteration = DEFAULT_NUMBER_OF_BOOTSTRAP_ITERATIONS;

    /**
     * One experiment per ratio and seed, named exp1, exp2, ...: its "size" (the ratio of the
     * training set size, at least 1 while there are documents) and its "randomSeed".
     */
    public Map<String, Map<String, Integer>> generateExperimentsConfigurationMap(int trainingSetSize) {
        // The LinkedHashMap keeps experiments in ratio-then-seed order, which also numbers them:
        // with the defaults, exp1 to exp3 use ratio 0.2 and exp13 to exp15 use ratio 1.0.
        Map<String, Map<String, Integer>> experiments = new LinkedHashMap<>();
        for (double ratio : trainingSetRatios) {
            // The rounded size is clamped to at least 1 and at most the set size: e.g. 7 documents
            // at 0.2 give round(1.4) = 1 and at 0.6 give round(4.2) = 4, while 0 documents give 0
            // through the min.
            int size = Math.min(trainingSetSize, Math.max(1, (int) Math.round(trainingSetSize * ratio)));
            for (int seed = 1; seed <= numberOfSeeds; seed++) {
                Map<String, Integer> configuration = new HashMap<>();
                configuration.put("size", size);
                configuration.put("randomSeed", seed);
                // The name comes from the current map size, so names run exp1, exp2, ... without
                // gaps.
                experiments.put("exp" + (experiments.size() + 1), configuration);
            }
        }
        return experiments;
    }

    public Map<String, String> getDefinitionForAllExperiments(Map<String, Map<String, Integer>> experimentToConfiguration) {
        Map<String, String> definitions = new LinkedHashMap<>();
        // Each configuration must carry both "size" and "randomSeed", as
        // generateExperimentsConfigurationMap produces.
        experimentToConfiguration.forEach((experiment, configuration) -> definitions.put(experiment,
                String.format("Training set size: %d, random seed: %d", configuration.get("size"), configuration.get("randomSeed"))));
        return definitions;
    }

    public double getBootstrapTestSetRatio() {
        return bootstrapTestSetRatio;
    }

    public int getNumberOfBootstrapIteration() {
        return numberOfBootstrapIteration;
    }

    public static class Builder {
        private final DatasetSensitivityConfiguration configuration = new DatasetSensitivityConfiguration();

        public DatasetSensitivityConfiguration build() {
            return configuration;
        }
    }
}
