/*
 * For each instance, chooses the outcome name with the highest score in the map built by the
 * Python base estimator, returning one name per instance in input order.
 */
package com.dorsadex.automl.search.hpo.python;

import com.dorsadex.automl.search.hpo.AlgorithmEstimatorConfiguration;
import com.dorsadex.automl.search.hpo.AlgorithmHpoOutcomeCalculator;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Adds no state of its own; training, prediction and cleanup all come from the base class.
 */
public class PythonClassificationAlgorithmParamEstimator extends PythonAlgorithmParamEstimator {

    public PythonClassificationAlgorithmParamEstimator(AlgorithmEstimatorConfiguration estimatorConfiguration,
                                                       AlgorithmHpoOutcomeCalculator calculator,
                                                       BasePythonClassifier classifier) {
        super(estimatorConfiguration, calculator, classifier);
    }

    @Override
    protected List<String> filterOutcomes(List<Map<String, Double>> experimentToClassScores) {
        // Each map is judged independently, so the result list has exactly as many entries as the
        // input list.
        return experimentToClassScores.stream()
                .map(it -> {
                    // highest score wins; on a tie the lexicographically smaller outcome is taken
                    Optional<Map.Entry<String, Double>> outcomeToScore = it.entrySet().stream()
                            .max(Map.Entry.<String, Double>comparingByValue()
                                    .thenComparing((c1, c2) -> c2.getKey().compareTo(c1.getKey())));
                    // An instance whose map is empty yields null; for example, {B=0.7, A=0.7,
                    // C=0.2} yields A.
                    return outcomeToScore.map(Map.Entry::getKey)
                            .orElse(null);
                })
                .collect(Collectors.toList());
    }
}
