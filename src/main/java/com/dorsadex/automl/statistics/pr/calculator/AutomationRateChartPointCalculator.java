package com.dorsadex.automl.statistics.pr.calculator;

import com.dorsadex.automl.statistics.pr.ScoreAccuracyMapper;
import com.dorsadex.automl.statistics.pr.model.AccuracyInfo;
import com.dorsadex.automl.statistics.pr.model.AutomationRateChartPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Calculates chart points (Accuracy - Rate) for the automation rate chart.
 */
public class AutomationRateChartPointCalculator {

  private ScoreAccuracyMapper scoreAccuracyMapper;
  private Collection<String> fields;
  // Field name -> Map<accuracy, AccuracyInfo>, ordered by descending accuracy
  private HashMap<String, TreeMap<Double, AccuracyInfo>> fieldAccuracies = new HashMap<>();
  /**
   * Step between chart points: 0.0 to 1.0 in steps of 0.005 gives 201 points.
   */
  private static final double ACCURACY_DELTA = 0.005;

  public AutomationRateChartPointCalculator(ScoreAccuracyMapper scoreAccuracyMapper) {
    this.scoreAccuracyMapper = scoreAccuracyMapper;
    this.fields = scoreAccuracyMapper.getFields();
    buildFieldAccuracies();
  }

  /**
   * Calculates chart points for automation rate graph.
   */
  public List<AutomationRateChartPoint> calculate() {
    List<AutomationRateChartPoint> result = new ArrayList<>();

    BigDecimal accuracy = BigDecimal.ZERO;
    // BigDecimal keeps the repeated addition exact, so after 200 steps the value is exactly 1.000
    // and the last point is included. A double sum could overshoot 1.0 and drop that point.
    BigDecimal delta = BigDecimal.valueOf(ACCURACY_DELTA);

    while (accuracy.doubleValue() <= 1.0) {
      AutomationRateChartPoint point = calculatePoint(accuracy);
      result.add(point);

      accuracy = accuracy.add(delta);
    }
    return result;
  }

  /**
   * Walks the map in its order and, wherever recall drops below the previous entry's,
   * copies the previous entry's counts into the current one.
   */
  protected TreeMap<Double, AccuracyInfo> normalize(TreeMap<Double, AccuracyInfo> accuracies) {
    AccuracyInfo previous;
    Iterator<AccuracyInfo> iterator = accuracies.values().iterator();
    AccuracyInfo current = iterator.next();

    while (iterator.hasNext()) {
      previous = current;
      current = iterator.next();
      if (current.getRecall() < previous.getRecall()) {
        current.setExtracted(previous.getExtracted());
        current.setGold(previous.getGold());
        current.setCorrect(previous.getCorrect());
      }
    }
    return accuracies;
  }

  /**
   * Computes the automation rate over all fields for the specified accuracy.
   */
  private AutomationRateChartPoint calculatePoint(BigDecimal accuracy) {
    // now we can calculate overall rate of required accuracy for complete dataset
    int total = 0;
    int correct = 0;
    for (String field : fields) {
      // The map is in reverse order, so floorKey returns the smallest stored accuracy that is
      // numerically at or above the requested one. It is null when every row is below the request.
      Double key = fieldAccuracies
          .get(field)
          .floorKey(accuracy.doubleValue());

      if (key != null) {
        AccuracyInfo point = fieldAccuracies
            .get(field)
            .get(key);

        if (point != null) {
          total += point.getGold();
          correct += point.getCorrect();
        }
      } else {
        // No row reaches the requested accuracy. The field's gold from its highest-accuracy row
        // still counts in the total, with nothing correct.
        total += fieldAccuracies
            .get(field)
            .values()
            .iterator()
            .next().getGold();
      }
    }

    double rate = 0.0;
    // Gives a rate of 0 when nothing is correct or there is no gold, avoiding division by zero.
    if (correct > 0 && total > 0) {
      rate = 1.0 * correct / total;
    }
    AutomationRateChartPoint point = AutomationRateChartPoint.of(accuracy.doubleValue(), rate);
    point.setRate(rate);
    point.setAccuracy(accuracy.doubleValue());
    return point;
  }

  /**
   * Creates, per field, a map from accuracy to the accuracy row with the highest recall.
   */
  private void buildFieldAccuracies() {
    for (String field : fields) {
      NavigableMap<Double, AccuracyInfo> scoreAccuracies = this.scoreAccuracyMapper
          .getScoreAccuracyMap(field);
      TreeMap<Double, AccuracyInfo> optimizedScoreAccuracies = new TreeMap<>(
          Collections.reverseOrder());

      // Rows with equal accuracy collapse into one. The comparison is strict, so on equal recall
      // the row met first in score order is kept.
      for (Map.Entry<Double, AccuracyInfo> entry : scoreAccuracies.entrySet()) {
        // keep only the accuracy row with maximum recall for each accuracy value
        AccuracyInfo sameAccuracy = optimizedScoreAccuracies.get(entry.getValue().getAccuracy());
        if (sameAccuracy == null) {
          optimizedScoreAccuracies.put(entry.getValue().getAccuracy(), entry.getValue());
        } else {
          // got result with the same accuracy but greater recall
          if (entry.getValue().getRecall() > sameAccuracy.getRecall()) {
            optimizedScoreAccuracies.put(entry.getValue().getAccuracy(), entry.getValue());
          }
        }
      }

      optimizedScoreAccuracies = this.normalize(optimizedScoreAccuracies);
      this.fieldAccuracies.put(field, optimizedScoreAccuracies);
    }
  }
}
