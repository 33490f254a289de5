/*
 * Keeps one point per fixed-width precision bucket: the one with the highest rate, with ties
 * broken by higher precision. Buckets span begin to end percent in widths of step percent. Points
 * outside that span are dropped and empty buckets disappear, so the output lists the winners in
 * rising precision order.
 */
package com.dorsadex.vds.statistics.math.pr.function;

import com.google.common.collect.ComparisonChain;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FilterMaxAutomationRatePointsFunction implements Function<List<DocumentPoint>, List<DocumentPoint>> {
    private static final double DEFAULT_STEP = 1;
    private static final int DEFAULT_BEGIN = 0;
    private static final int DEFAULT_END = 100;
    private final int begin;
    private final int end;
    private final double step;

    public FilterMaxAutomationRatePointsFunction() {
        this(DEFAULT_BEGIN, DEFAULT_END, DEFAULT_STEP);
    }

    public FilterMaxAutomationRatePointsFunction(int begin, int end) {
        this(begin, end, DEFAULT_STEP);
    }

    /**
     * Creates FilterMaxAutomationRatePointsFunction.
     *
     * @param begin should be between 0 and 100
     * @param end should be between 0 and 100
     * @param step bucket width in percent
     */
    public FilterMaxAutomationRatePointsFunction(int begin, int end, double step) {
        this.begin = begin;
        this.end = end;
        this.step = step;
    }


    /**
     * Orders by rate, then by precision. A point replaces a bucket's holder only when it is
     * strictly greater, so on a full tie the earlier point stays.
     */
    private static Comparator<DocumentPoint> comparator = (p1, p2) ->  ComparisonChain.start()
            .compare(p1.getRate(), p2.getRate())
            .compare(p1.getPrecision(), p2.getPrecision())
            .result();

    @Override
    public List<DocumentPoint> apply(List<DocumentPoint> points) {
        // One bucket more than the span divides into, so a precision of exactly end/100 still has
        // a bucket; the defaults give 101.
        int size = (int) ((end - begin) / step) + 1;
        List<DocumentPoint> bestPoints = new ArrayList<>(Collections.nCopies(size, null));
        points.forEach(point -> {
            // A precision of 0.374 with begin 0 and step 1 gives floor(37.4) = 37.
            int idx = (int) Math.floor((point.getPrecision() * 100 - begin) / step);
            if (idx >= 0 && idx < size) {
                DocumentPoint existed = bestPoints.get(idx);
                if (existed == null || comparator.compare(point, existed) > 0) {
                    bestPoints.set(idx, point);
                }
            }
        });
        return bestPoints.stream().filter(point -> point != null).collect(Collectors.toList());
    }
}
