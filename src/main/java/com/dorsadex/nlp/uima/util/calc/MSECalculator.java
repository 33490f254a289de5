/*
 * Squares each score's distance from its 0 or 1 target and averages the squares, either for one
 * tag or for all tags merged.
 */
package com.dorsadex.nlp.uima.util.calc;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Mean squared error of the scores of one tag as probabilities: a point (score, gold tag) should
 * score 1 when its gold tag is the tag and 0 otherwise. Lower is better.
 */
public class MSECalculator {

    private MSECalculator() {
    }

    public static double calculate(List<Pair<Double, String>> points, String tag) {
        if (points == null || points.isEmpty()) {
            return 0d;
        }
        // Example: a matching point scored 0.8 and a non-matching one scored 0.3 give (0.04 +
        // 0.09) / 2 = 0.065.
        return points.stream()
                .mapToDouble(p -> Math.pow(p.getLeft() - (tag.equals(p.getRight()) ? 1d : 0d), 2))
                .average()
                .orElse(0d);
    }

    public static double calculate(Map<String, List<Pair<Double, String>>> pointsByTag) {
        // mergeByTag relabels every point, so a point counts as a hit when its gold tag equals the
        // tag it is listed under.
        return calculate(RpcAucCalculator.mergeByTag(pointsByTag), RpcAucCalculator.POSITIVE);
    }
}
