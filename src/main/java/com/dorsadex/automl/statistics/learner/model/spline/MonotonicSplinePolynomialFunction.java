package com.dorsadex.automl.statistics.learner.model.spline;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

/**
 * Because we have chosen to implement Monotonic Polynomial Spline Interpolator instead of original Polynomial Spline(Hermite),
 * we have to keep track for x0 which changes notion of x0 from ZERO to first sample of each polynomial.
 *
 * This changes shape of polynomial and is needed, because in our Monotonic algorithm we compute tangents to each sample
 * individually, that results in discontinuity of original Hermite polynomial shape.
 *
 */
public class MonotonicSplinePolynomialFunction extends PolynomialFunction {

    /**
     * first sample point of interval.
     */
    private double x0;

    /**
     * @param x0           - sample point, from which we construct polynomial.
     * @param coefficients when evaluating, coefficient b of x<sup>k</sup> send with index k.
     *                     Larger indices are for higher powers.
     */
    public MonotonicSplinePolynomialFunction(double x0, double[] coefficients) {
        // Coefficients are in absolute x, lowest power first, as the interpolator builds them.
        super(coefficients);
        this.x0 = x0;
    }

    public double getX0() {
        return x0;
    }

    /**
     * Value of polynomial on `x + x0` value, i.e. an offset from x0 is turned back into the absolute abscissa.
     *
     * @param x offset from x0 (x axis) for which polynomial is to be evaluated
     * @return the y coordinate of the polynomial at x + x0.
     */
    @Override
    public double value(double x) {
        // PolynomialSplineFunction passes x minus the interval's first knot, so adding x0 back
        // evaluates at absolute x; with x0=1 an offset of 0.5 evaluates at 1.5.
        return super.value(x + x0);
    }

    /**
     * Pieces with equal coefficients but different x0 are different functions, so x0 takes part in
     * equality and hashing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MonotonicSplinePolynomialFunction that = (MonotonicSplinePolynomialFunction) o;

        return Double.compare(that.x0, x0) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), x0);
    }

    @Override
    public String toString() {
        // Only x0 is printed, not the coefficients.
        return MoreObjects.toStringHelper(this)
                .add("x0", x0)
                .toString();
    }
}
