/*
 * Accumulates a class-balanced accuracy over batches of predicted and actual outcomes. Each add
 * call weights a correct prediction by how rare its actual class is within that batch, and
 * calculate divides the summed weights by the number of predictions seen.
 */
package com.dorsadex.automl.search.hpo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutcomeWeightedMatchCalculator implements AlgorithmHpoOutcomeCalculator {
    private double totalRate;
    private int outcomesCount;

    @Override
    public void add(List<String> predictedOutcomes, List<String> actualOutcomes) {
        // Weights are recomputed per call from that call's actual outcomes, so class balance is
        // local to each batch rather than global.
        final Map<String, Double> classToWeightFreq = classToWeight(actualOutcomes);
        // The predicted list sets the count and the loop bound, so an actual list shorter than it
        // throws IndexOutOfBoundsException.
        outcomesCount += predictedOutcomes.size();
        for (int i = 0; i < predictedOutcomes.size(); i++) {
            if (predictedOutcomes.get(i).equals(actualOutcomes.get(i))) {
                totalRate += classToWeightFreq.get(actualOutcomes.get(i));
            }
        }
    }

    @Override
    public double calculate() {
        // With no outcomes added, the result is 0 rather than a division by zero.
        return outcomesCount != 0 ? totalRate / outcomesCount : 0;
    }

    private Map<String, Double> classToWeight(final List<String> outcomes) {
        final Map<String, Integer> classToFrequency = calculateClassToFrequency(outcomes);
        final int countClasses = classToFrequency.size();
        final int total = outcomes.size();
        final Map<String, Double> classToWeight = new HashMap<>();
        for (Map.Entry<String, Integer> classToFreq : classToFrequency.entrySet()) {
            // The weight is total / (frequency × number of classes). For actual outcomes A, A, A,
            // B, A gets 4/(3×2) ≈ 0.667 and B gets 4/(1×2) = 2. All-correct predictions then sum
            // to 4 over 4 outcomes, a score of 1.0.
            double weight = (double) total / (classToFreq.getValue() * countClasses);
            classToWeight.put(classToFreq.getKey(), weight);
        }
        return classToWeight;
    }

    private Map<String, Integer> calculateClassToFrequency(final List<String> outcomes) {
        final Map<String, Integer> classToFrequency = new HashMap<>();
        for (String predictedClass : outcomes) {
            classToFrequency.merge(predictedClass, 1, Integer::sum);
        }
        return classToFrequency;
    }
}
