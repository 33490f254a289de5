/*
 * Reduces precision-recall points to one per whole recall percent: the point with the highest
 * precision, with ties broken by higher recall. Points with zero recall are ignored. The surviving
 * winners come out in rising recall order, preceded by a copy of the first with recall set to 0.
 */
package com.dorsadex.vds.statistics.math.pr.function;

import com.google.common.collect.ComparisonChain;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FilterMaxPrPointsFunction implements Function<List<DocumentPoint>, List<DocumentPoint>> {
    private static final int DEFAULT_BEGIN = 0;
    private static final int DEFAULT_END = 100;
    private final int begin;
    private final int end;

    public FilterMaxPrPointsFunction() {
        this(DEFAULT_BEGIN, DEFAULT_END);
    }

    /**
     * Creates FilterMaxPrPointsFunction.
     *
     * @param begin should be between 0 and 100
     * @param end   should be between 0 and 100
     */
    public FilterMaxPrPointsFunction(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }


    private static Comparator<DocumentPoint> comparator = (p1, p2) -> ComparisonChain.start()
            .compare(p1.getPrecision(), p2.getPrecision())
            .compare(p1.getRecall(), p2.getRecall())
            .result();

    @Override
    public List<DocumentPoint> apply(List<DocumentPoint> points) {
        // One slot per recall percent between begin and end; the defaults give 100 slots.
        List<DocumentPoint> maxPoints = new ArrayList<>(Collections.nCopies(end - begin, null));
        points.forEach(point -> {
            if (point.getRecall() > 0) {
                // Ceiling minus one maps recall in (k/100, (k+1)/100] to slot k - begin: recall
                // 0.374 gives 38 - 1 = 37, and recall 1.0 gives 99.
                int idx = (int) Math.ceil(point.getRecall() * 100) - 1 - begin;
                if (idx >= 0 && idx < end - begin) {
                    DocumentPoint existed = maxPoints.get(idx);
                    if (existed == null || comparator.compare(point, existed) > 0) {
                        maxPoints.set(idx, point);
                    }
                }
            }
        });
        return normalize(maxPoints);
    }

    private List<DocumentPoint> normalize(List<DocumentPoint> points) {
        points = points.stream().filter(Objects::nonNull).collect(Collectors.toList());
        Optional<DocumentPoint> first = points.stream().findFirst();
        // Every kept point has recall above zero, so any non-empty result gets the recall-0 copy,
        // and an empty result stays empty.
        if (first.isPresent() && first.get().getRecall() > 0) {
            List<DocumentPoint> result = new ArrayList<>();
            result.add(new DocumentPoint(first.get()).setRecall(0));
            result.addAll(points);
            return result;
        }
        return points;
    }
}
