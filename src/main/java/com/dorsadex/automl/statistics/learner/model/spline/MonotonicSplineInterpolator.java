package com.dorsadex.automl.statistics.learner.model.spline;

import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.exception.util.LocalizedFormats;
import org.apache.commons.math3.util.MathArrays;

/**
 *
 * Interpolator class returns nice Polynomial spline function
 * ( function with monotonic nature, because it is applied in some kind of cumulative distribution function;
 * * monotonic nature ensures, that this probability measure will not decrease (increase).
 *
 */
public class MonotonicSplineInterpolator implements UnivariateInterpolator {

    /**
     * Builds a monotonic piecewise cubic spline through the given points.
     *
     * @param xValues sample points
     * @param yValues function values of sample points
     * @return spline function made of one cubic polynomial per interval.
     */
    @Override
    public PolynomialSplineFunction interpolate(double[] xValues, double[] yValues) {
        // x and y must pair one to one, so mismatched lengths throw before anything is indexed.
        if (xValues.length != yValues.length) {
            throw new DimensionMismatchException(xValues.length, yValues.length);
        }
        // At least three points give N >= 2 intervals, so there is an interior tangent m[1] for
        // the end tangents to build on.
        if (xValues.length < 3) {
            throw new NumberIsTooSmallException(LocalizedFormats.NUMBER_OF_POINTS, xValues.length, 3, true);
        }
        int N = xValues.length - 1;
        // Throws unless x is strictly increasing, which keeps every h[k] positive and the
        // divisions by h below finite.
        MathArrays.checkOrder(xValues);
        double[] h = new double[N];
        double[] delta = new double[N];
        for (int k = 0; k < N; k++) {
            h[k] = xValues[k + 1] - xValues[k]; // formula 18.1
            delta[k] = yValues[k + 1] - yValues[k]; // formula 18.2

        }
        // Worked example: x={0,1,2}, y={0,1,3} gives h={1,1}, delta={1,2} and m={5/6, 4/3, 7/3}.
        double[] m = computeTangents(N, h, delta);

        // construct tuples (c1,c2,c3,c0)

        double[] c0 = new double[N + 1];
        double[] c1 = new double[N + 1];
        double[] c2 = new double[N + 1];
        double[] c3 = new double[N + 1];

        for (int k = 1; k <= N; k++) {
            // f and g are the Hermite cubic's second derivatives at x[k-1] and x[k]; the
            // coefficients below are in absolute x, not an offset.
            double f = -2 * (m[k] + 2 * m[k - 1]) / h[k - 1] + 6 * delta[k - 1] / (h[k - 1] * h[k - 1]);
            double g = 2 * (2 * m[k] + m[k - 1]) / h[k - 1] - 6 * delta[k - 1] / (h[k - 1] * h[k - 1]);

            // p''(x)=2*c2+6*c3*x runs linearly from f to g, c1 makes p(x[k])-p(x[k-1]) equal
            // delta, and c0 makes p(x[k-1]) equal y[k-1].
            c3[k] = (g - f) / (6 * h[k - 1]);
            c2[k] = (xValues[k] * f - xValues[k - 1] * g) / (2 * h[k - 1]);
            c1[k] = (delta[k - 1] - c2[k] * (xValues[k] * xValues[k] - xValues[k - 1] * xValues[k - 1])
                    - c3[k] * (xValues[k] * xValues[k] * xValues[k] - xValues[k - 1] * xValues[k - 1] * xValues[k - 1]))
                    / h[k - 1];
            c0[k] = yValues[k - 1] - c1[k] * xValues[k - 1] - c2[k] * xValues[k - 1] * xValues[k - 1]
                    - c3[k] * xValues[k - 1] * xValues[k - 1] * xValues[k - 1];
        }

        // construct polynomial set of functions
        PolynomialFunction[] polynomials = new PolynomialFunction[N];
        // The same array is refilled on each pass, so no polynomial may rely on it staying
        // unchanged.
        double[] coefficients = new double[4];
        for (int k = 1; k <= N; k++) {
            coefficients[0] = c0[k];
            coefficients[1] = c1[k];
            coefficients[2] = c2[k];
            coefficients[3] = c3[k];

            double x0 = xValues[k - 1];
            // The spline evaluates each piece at an offset from its knot, and storing x0 lets the
            // piece turn that back into the absolute x these coefficients expect.
            polynomials[k - 1] = new MonotonicSplinePolynomialFunction(x0, coefficients);
        }

        return new PolynomialSplineFunction(xValues, polynomials);
    }

    /**
     * Computes tangents for each point:
     * <pre><code>
     *     m[i] = 2 / (h[i]/delta[i] + h[i-1]/delta[i-1]), if delta[i-1]*delta[i] > 0, i = [1, N - 1]
     *     m[i] = 0, if delta[i-1]*delta[i] <= 0
     *     m[0] = 3 delta[0]/(2 h[0]) - m[1]/2
     *     m[N] = 3 delta[N - 1]/(2 h[N - 1]) - m[N-1]/2
     *  </code></pre>
     * where m[i] - represents tangent at point [x(i), y(i) ]
     * and xValues(i+1) = xValues(i) + h[i]
     *
     * @param N     all points, excluding last one => N = xValues.length - 1
     * @param h     array of differences between two adjacent points
     * @param delta array of differences of y coordinates between two adjacent points.
     * @return array of computed tangents (angles) for each point.
     */
    private static double[] computeTangents(int N, double[] h, double[] delta) {
        // compute `angle` for each point - for i`th point:
        double[] m = new double[N + 1]; // i from 0 to N
        for (int k = 1; k < N; k++) {

            double tmp;
            // A positive product means neither delta is zero, so both divisions are defined.
            if ((tmp = delta[k - 1] * delta[k]) > 0) {
                // harmonic mean of the slopes of the two adjacent intervals
                m[k] = 2 / (h[k] / delta[k] + h[k - 1] / delta[k - 1]);
            } else if (tmp <= 0) { // local extremum or flat interval: zero tangent keeps the spline monotonic
                m[k] = 0;
            }
        }
        // End tangents come from the one-sided slope delta/h and the neighbouring tangent; in the
        // example m[0] = 1.5 - 2/3 = 5/6.
        m[0] = 3 * delta[0] / (2 * h[0]) - m[1] / 2;
        m[N] = 3 * delta[N - 1] / (2 * h[N - 1]) - m[N - 1] / 2;
        return m;
    }

}
