/*
 * Sweeps the sorted points once, counting true and false positives, and adds one trapezoid of the
 * ROC curve at each distinct score. The rates come from ConfusionMatrixUtils, and the curve starts
 * at (0, 0).
 */
package com.dorsadex.nlp.uima.util.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Area under the ROC curve of one tag: points are (score, gold tag) pairs, a point is positive
 * when its gold tag is the tag, and the threshold sweeps the scores from high to low.
 */
public class RocAucCalculator {

    private RocAucCalculator() {
    }

    public static double calculate(List<Pair<Double, String>> points, String tag) {
        // Null or empty input gives 0 instead of an undefined area.
        if (points == null || points.isEmpty()) {
            return 0d;
        }
        // Sorting a copy leaves the caller's list untouched; the sweep relies on the copy running
        // from high to low score.
        List<Pair<Double, String>> sorted = ConfusionMatrixUtils.reverseSortPointsByScore(new ArrayList<>(points));
        int positives = (int) ConfusionMatrixUtils.positiveCount(sorted, tag);
        int negatives = (int) ConfusionMatrixUtils.negativeCount(sorted, tag);
        int tp = 0;
        int fp = 0;
        double prevTpr = 0d;
        double prevFpr = 0d;
        double area = 0d;
        for (int i = 0; i < sorted.size(); i++) {
            if (tag.equals(sorted.get(i).getRight())) {
                tp++;
            } else {
                fp++;
            }
            // points with equal scores pass the threshold together
            if (i + 1 < sorted.size() && sorted.get(i + 1).getLeft().equals(sorted.get(i).getLeft())) {
                continue;
            }
            // positives - tp and negatives - fp are the points of each kind still below the
            // threshold.
            double tpr = ConfusionMatrixUtils.truePositiveRate(tp, positives - tp);
            double fpr = ConfusionMatrixUtils.falsePositiveRate(fp, negatives - fp);
            // Trapezoid rule. With the rates taken as tp / positives and fp / negatives: a
            // positive at 0.9 adds nothing, since fpr stays 0. A negative at 0.4 then moves fpr
            // from 0 to 1 at tpr 1, adding 1 · (1 + 1) / 2 = 1.
            area += (fpr - prevFpr) * (tpr + prevTpr) / 2;
            prevTpr = tpr;
            prevFpr = fpr;
        }
        return area;
    }

    public static double calculate(Map<String, List<Pair<Double, String>>> pointsByTag) {
        // Merges all tags into one positive or negative list, so the area covers every tag
        // together.
        return calculate(RpcAucCalculator.mergeByTag(pointsByTag), RpcAucCalculator.POSITIVE);
    }
}
