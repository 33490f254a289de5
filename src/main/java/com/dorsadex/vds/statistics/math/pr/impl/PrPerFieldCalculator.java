/*
 * Builds one field's precision-recall points. Each distinct extracted score serves as a threshold,
 * and the results are counted at each one. A final point is then added, built from the precision
 * of the lowest-recall point and 0.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.FieldPoint;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;
import com.dorsadex.vds.statistics.math.pr.model.Point;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class PrPerFieldCalculator {
    private FieldResultCalculator fieldResultCalculator = new FieldResultCalculator();

    public Set<FieldPoint> calculate(List<FieldResult> fieldResults) {
        Set<Double> thresholds = findScores(fieldResults);
        Set<FieldPoint> points = thresholds.stream().map(threshold -> {
            return new FieldPoint(fieldResultCalculator.calculate(fieldResults, threshold), threshold);
        }).collect(Collectors.toSet());

        // Empty input gives no thresholds, no points and no extra point.
        Optional<FieldPoint> firstPoint = points.stream().min(Comparator.comparing(Point::getRecall));
        if(firstPoint.isPresent()) {
            points.add(FieldPoint.of(firstPoint.get().getPrecision(), 0));
        }

        return points;
    }

    private Set<Double> findScores(List<FieldResult> fieldResults) {
         // Results whose extraction is "O" supply no threshold, and duplicate scores collapse in
         // the set.
         return fieldResults.stream()
                 .filter(fieldResult -> !FieldResultCalculator.OUTSIDE.equals(fieldResult.getExtracted()))
                 .map(FieldResult::getExtractedScore)
                 .collect(Collectors.toSet());
    }
}
