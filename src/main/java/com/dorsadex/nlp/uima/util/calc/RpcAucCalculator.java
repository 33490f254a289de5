package com.dorsadex.nlp.uima.util.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Area under the recall-precision curve of one tag: points are (score, gold tag) pairs, a point
 * is positive when its gold tag is the tag, and the threshold sweeps the scores from high to low.
 */
public class RpcAucCalculator {

    static final String POSITIVE = "\u0000positive";

    private RpcAucCalculator() {
    }

    public static double calculate(List<Pair<Double, String>> points, String tag) {
        return calculate(points, tag, 0d);
    }

    /**
     * Only the parts of the curve where precision is at least minPrecision add to the area.
     */
    public static double calculate(List<Pair<Double, String>> points, String tag, double minPrecision) {
        if (points == null || points.isEmpty()) {
            return 0d;
        }
        List<Pair<Double, String>> sorted = ConfusionMatrixUtils.reverseSortPointsByScore(new ArrayList<>(points));
        int positives = (int) ConfusionMatrixUtils.positiveCount(sorted, tag);
        int tp = 0;
        int fp = 0;
        double prevRecall = 0d;
        double prevPrecision = ConfusionMatrixUtils.precision(0, 0);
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
            double precision = ConfusionMatrixUtils.precision(tp, fp);
            double recall = ConfusionMatrixUtils.recall(tp, positives - tp);
            if (precision >= minPrecision && prevPrecision >= minPrecision) {
                area += (recall - prevRecall) * (precision + prevPrecision) / 2;
            }
            prevRecall = recall;
            prevPrecision = precision;
        }
        return area;
    }

    public static double calculate(Map<String, List<Pair<Double, String>>> pointsByTag) {
        return calculate(pointsByTag, 0d);
    }

    /**
     * All tags together: each point is positive when its gold tag is the tag it was listed under.
     */
    public static double calculate(Map<String, List<Pair<Double, String>>> pointsByTag, double minPrecision) {
        return calculate(mergeByTag(pointsByTag), POSITIVE, minPrecision);
    }

    static List<Pair<Double, String>> mergeByTag(Map<String, List<Pair<Double, String>>> pointsByTag) {
        List<Pair<Double, String>> merged = new ArrayList<>();
        pointsByTag.forEach((tag, points) -> {
            if (points != null) {
                points.forEach(p -> merged.add(Pair.of(p.getLeft(), tag.equals(p.getRight()) ? POSITIVE : p.getRight())));
            }
        });
        return merged;
    }
}
