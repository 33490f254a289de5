/*
 * Resamples document points onto a precision grid that runs from end/100 down to begin/100 in
 * steps of step/100. The input is sorted by precision, highest first. A single iterator then
 * consumes it once while the grid value falls. Each grid value gets the highest-rate point seen so
 * far among points at or above it, and that point carries the grid value as its precision. The
 * result holds one point per grid value, in falling precision order.
 */
package com.dorsadex.vds.statistics.math.pr.function;

import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class ApproximateAutomationRatePointsFunction implements Function<List<DocumentPoint>, List<DocumentPoint>> {
    private static final double DEFAULT_STEP = 1;
    private static final int DEFAULT_BEGIN = 0;
    private static final int DEFAULT_END = 100;
    private final double step;
    private final int begin;
    private final int end;

    public ApproximateAutomationRatePointsFunction() {
        this(DEFAULT_STEP, DEFAULT_BEGIN, DEFAULT_END);
    }

    /**
     * Creates ApproximateAutomationRatePointsFunction.
     *
     * @param begin should be between 0 and 100
     * @param end   should be between 0 and 100
     */
    public ApproximateAutomationRatePointsFunction(int begin, int end) {
        this(DEFAULT_STEP, begin, end);
    }

    /**
     * Creates ApproximateAutomationRatePointsFunction.
     *
     * @param step  positive value in percent, divided by 100
     * @param begin should be between 0 and 100
     * @param end   should be between 0 and 100
     */
    public ApproximateAutomationRatePointsFunction(double step, int begin, int end) {
        this.step = step;
        this.begin = begin;
        this.end = end;
    }

    @Override
    public List<DocumentPoint> apply(List<DocumentPoint> points) {
        // Sorts the caller's list in place, because the single forward pass below depends on this
        // descending order.
        Collections.sort(points, (p1, p2) -> Double.compare(p2.getPrecision(), p1.getPrecision()));
        List<DocumentPoint> resultPoints = new ArrayList<>();
        BigDecimal precision = new BigDecimal(end / 100.0).setScale(3, BigDecimal.ROUND_HALF_UP);
        BigDecimal minPrecision = BigDecimal.valueOf( (double)begin / 100);
        Iterator<DocumentPoint> pointIterator = points.iterator();
        // With empty input, point starts as an all-zero point at precision 0, so every emitted
        // point is all zeros.
        DocumentPoint point = pointIterator.hasNext() ? pointIterator.next() : DocumentPoint.of(0, 0).setAccuracy(0).setRate(0);
        DocumentPoint next = point;
        DocumentPoint prevPoint = null;
        // Rounded to three decimals like precision, so the grid is exact: the defaults give 1.000,
        // 0.990, ..., 0.000, which is 101 values.
        BigDecimal stepSubtrahend = BigDecimal.valueOf(step / 100).setScale(3, BigDecimal.ROUND_HALF_UP);
        while (precision.compareTo(minPrecision) >= 0) {
            double curPrecision = precision.doubleValue();
            // Skips past each point whose precision reaches the grid value and keeps the highest
            // rate; on equal rates the later point wins.
            while (next.getPrecision() >= curPrecision && pointIterator.hasNext()) {
                if (next.getRate() >= point.getRate()) {
                    point = next;
                }
                next = pointIterator.next();
            }
            // If the best point reaches the grid value, it is emitted; otherwise the last emitted
            // point is repeated, or an all-zero point is added when nothing has been emitted yet.
            if (curPrecision <= point.getPrecision()) {
                prevPoint = new DocumentPoint(point);
                prevPoint.setPrecision(curPrecision);
                resultPoints.add(prevPoint);
            } else if (prevPoint != null) {
                prevPoint = new DocumentPoint(prevPoint);
                prevPoint.setPrecision(curPrecision);
                resultPoints.add(prevPoint);
            } else {
                resultPoints.add(DocumentPoint.of(curPrecision, 0).setAccuracy(0).setRate(0));
            }
            precision = precision.subtract(stepSubtrahend);
            // The first point below the current grid value may also become the best point, before
            // the next grid value is checked.
            if (next.getRate() >= point.getRate()) {
                point = next;
            }
        }
        return resultPoints;
    }
}
