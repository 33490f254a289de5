/*
 * Compares predicted and actual tag sequences span by span and reports F1. Spans are keyed by
 * position: a span found only in the prediction counts a false positive, one found only in the
 * actual counts a false negative. A span at the same position with equal tag text is a true
 * positive; with different text it counts both a false positive and a false negative.
 */
package com.dorsadex.automl.search.hpo;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.util.calc.ConfusionMatrixUtils;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BiesoSequenceMatchCalculator implements AlgorithmHpoOutcomeCalculator {

  /**
   * The counters accumulate over every add call and are never reset, so one instance covers one
   * whole evaluation.
   */
  private int tp;
  private int fp;
  private int fn;

  @Override
  public void add(final List<String> predictedOutcomes, final List<String> actualOutcomes) {

    Map<Position, String> predictedPositionToSequences = BiesoSequenceRangeCollector
        .extractSequencePositions(predictedOutcomes);
    Map<Position, String> actualPositionToSequences = BiesoSequenceRangeCollector
        .extractSequencePositions(actualOutcomes);

    Set<Position> predictedPositions = predictedPositionToSequences.keySet();
    Set<Position> actualPositions = actualPositionToSequences.keySet();

    Set<Position> onlyPredictedPositions = Sets.difference(predictedPositions, actualPositions);
    fp += onlyPredictedPositions.size();
    Set<Position> onlyActualPositions = Sets.difference(actualPositions, predictedPositions);
    fn += onlyActualPositions.size();

    Set<Position> intersectedPositions = Sets.intersection(predictedPositions, actualPositions);

    for (Position position : intersectedPositions) {
      String predictedSubSequence = predictedPositionToSequences.get(position);
      String actualSubSequence = actualPositionToSequences.get(position);

      if (predictedSubSequence.equals(actualSubSequence)) {
        tp++;
      } else {
        fp++;
        fn++;
      }
    }
  }

  @Override
  public double calculate() {
    return f1();
  }

  private double f1() {
    double precision = ConfusionMatrixUtils.precision(tp, fp);
    double recall = ConfusionMatrixUtils.recall(tp, fn);
    // Both zero yields 0 instead of dividing by zero; precision 0.5 and recall 1.0 give
    // 2*0.5*1.0/1.5 ≈ 0.667.
    return precision + recall != 0 ? 2 * precision * recall / (precision + recall) : 0;
  }
}
