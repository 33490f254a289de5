/*
 * Wraps a polynomial so value(x) evaluates the inherited coefficients at x + x0, shifting the
 * polynomial's origin by x0.
 */
package com.dorsadex.ml.statistics.learner.model.spline;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class MonotonicSplinePolynomialFunction extends PolynomialFunction {

    private double x0;

    public MonotonicSplinePolynomialFunction(double x0, double coefficients[]) {
        super(coefficients);
        this.x0 = x0;
    }

    public double getX0() {
        return x0;
    }

    @Override
    public double value(double x) {
        // With x0 = 2, value(1) evaluates the polynomial at 3.
        return super.value(x + x0);
    }
}
