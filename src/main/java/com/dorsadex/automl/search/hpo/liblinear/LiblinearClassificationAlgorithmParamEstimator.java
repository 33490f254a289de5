/*
 * Picks one outcome per instance: the name with the highest score in each map from the liblinear
 * base class, returned in the same order as the input.
 */
package com.dorsadex.automl.search.hpo.liblinear;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class LiblinearClassificationAlgorithmParamEstimator extends LiblinearAlgorithmParamEstimator {

    public LiblinearClassificationAlgorithmParamEstimator(AlgorithmEstimatorConfiguration estimatorConfiguration,
                                                          AlgorithmHpoOutcomeCalculator calculator) {
        super(estimatorConfiguration, calculator);
    }

    @Override
    protected List<String> filterOutcomes(List<Map<String, Double>> experimentToClassScores) {
        // Each instance is decided on its own map alone, independently of its neighbours in the
        // list.
        return experimentToClassScores.stream()
                .map(it -> {
                    // highest score wins; on a tie the lexicographically smaller outcome is taken
                    Optional<Map.Entry<String, Double>> outcomeToScore = it.entrySet().stream()
                            .max(Map.Entry.<String, Double>comparingByValue()
                                    .thenComparing((c1, c2) -> c2.getKey().compareTo(c1.getKey())));
                    // An empty score map has no maximum, so that instance's outcome is null; for
                    // example, {B=0.7, A=0.7, C=0.2} yields A.
                    return outcomeToScore.map(Map.Entry::getKey)
                            .orElse(null);
                })
                .collect(Collectors.toList());
    }
}
