/*
 * Fits a monotonic piecewise-polynomial curve of accuracy over score and evaluates it directly for
 * predictions. train hands the split score and accuracy arrays to MonotonicSplineInterpolator.
 * predict, the Kryo write and visualize all throw until that fit exists. write and read store and
 * rebuild the spline as its knots plus each piece's offset and coefficients, so the two methods
 * must keep the same field order. visualize samples each piece evenly and, for long curves, thins
 * the samples to roughly one per 0.001 of score.
 */
package com.dorsadex.automl.statistics.learner.model.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.dorsadex.automl.statistics.exception.ModelNotTrainedException;
import com.dorsadex.automl.statistics.exception.ModelSerializationException;
import com.dorsadex.automl.statistics.exception.ModelVisualizationException;
import com.dorsadex.automl.statistics.learner.model.spline.MonotonicSplineInterpolator;
import com.dorsadex.automl.statistics.learner.model.spline.MonotonicSplinePolynomialFunction;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

import static com.dorsadex.automl.statistics.exception.ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED;

public class SplineScoreAccuracyInterpolator
        extends BaseModel<List<ScoreAccuracyPoint>, Double, Double>
        implements KryoSerializable {

    /**
     * How much intermediate points to create between two close points to visualize polynomial spline function.
     */
    private static final int INTERMEDIATE_POINTS_PER_SPLINE = 10;

    /**
     * Additional point step (from one max value to another) to compress large amount of points.
     */
    private static final double REPRESENTER_STEP = 0.001;

    /**
     * Sets the number of points after thinning. Index REPRESENTERS_COUNT holds the fixed end point
     * (1, 1).
     */
    private static final int REPRESENTERS_COUNT = 1000;

    /**
     * Stays null until train or read sets it; each method that uses it checks this first.
     */
    private PolynomialSplineFunction polynomialSplineFunction;


    @Override
    public void train(List<ScoreAccuracyPoint> data) {
        List<Double> x = Lists.newArrayListWithExpectedSize(data.size());
        List<Double> y = Lists.newArrayListWithExpectedSize(data.size());

        MonotonicSplineInterpolator interpolator = new MonotonicSplineInterpolator();

        data.forEach(scoreAccuracyPoint -> {
            x.add(scoreAccuracyPoint.getScore());
            y.add(scoreAccuracyPoint.getAccuracy());
        });

        // The interpolator receives the scores in whatever order the input list gives them.
        polynomialSplineFunction = interpolator.interpolate(Doubles.toArray(x), Doubles.toArray(y));
    }

    @Override
    public Double predict(Double data) {
        if (polynomialSplineFunction == null) {
            throw new ModelNotTrainedException(MODEL_IS_NOT_TRAINED.getText());
        } else {
            // Commons Math throws OutOfRangeException for inputs outside the first and last knot,
            // so callers must clamp beforehand, as the per-field model does.
            return polynomialSplineFunction.value(data);
        }
    }

    @Override
    public void write(Kryo kryo, Output output) {
        if (polynomialSplineFunction == null) {
            throw new ModelSerializationException(new ModelNotTrainedException(MODEL_IS_NOT_TRAINED.getText()));
        } else {
            // The layout is knot count, knots, piece count, then for each piece its x0,
            // coefficient count and coefficients. read consumes the same sequence.
            double[] knots = polynomialSplineFunction.getKnots();
            output.writeInt(knots.length);
            output.writeDoubles(knots, 0, knots.length);

            PolynomialFunction[] polynomials = polynomialSplineFunction.getPolynomials();
            output.writeInt(polynomials.length);
            for (PolynomialFunction polynomialFunction : polynomials) {
                // The cast requires every piece to be a MonotonicSplinePolynomialFunction, because
                // its x0 is written as well.
                MonotonicSplinePolynomialFunction function = (MonotonicSplinePolynomialFunction) polynomialFunction;
                output.writeDouble(function.getX0());

                double[] coefficients = function.getCoefficients();
                output.writeInt(coefficients.length);
                output.writeDoubles(coefficients, 0, coefficients.length);
            }
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Reads the fields in exactly the order write emitted them; any mismatch would misalign
        // every later value.
        int length = input.readInt();
        double[] knots = input.readDoubles(length);

        length = input.readInt();
        MonotonicSplinePolynomialFunction[] polynomials = new MonotonicSplinePolynomialFunction[length];
        for (int i = 0; i < length; i++) {
            double x0 = input.readDouble();

            int coeffsLength = input.readInt();
            double[] coeffs = input.readDoubles(coeffsLength);

            polynomials[i] = new MonotonicSplinePolynomialFunction(x0, coeffs);
        }

        // Commons Math rejects the result unless there is one more knot than there are pieces and
        // the knots rise strictly.
        this.polynomialSplineFunction = new PolynomialSplineFunction(knots, polynomials);
    }

    @Override
    public void visualize(String title) {
        if (polynomialSplineFunction == null) {
            throw new ModelVisualizationException(new ModelNotTrainedException(MODEL_IS_NOT_TRAINED.getText()));
        }
        double[] knots = polynomialSplineFunction.getKnots();
        PolynomialFunction[] polynomialFunctions = polynomialSplineFunction.getPolynomials();

        // Row 0 holds x and row 1 holds y: 10 samples per piece plus the closing knot. For
        // example, 3 pieces give 31 points.
        double[][] data = new double[2][polynomialFunctions.length * INTERMEDIATE_POINTS_PER_SPLINE + 1];

        for (int i = 0; i < polynomialFunctions.length; i++) {
            double step = (knots[i + 1] - knots[i]) / INTERMEDIATE_POINTS_PER_SPLINE;
            for (int j = 0; j < INTERMEDIATE_POINTS_PER_SPLINE; j++) {
                double x = knots[i] + step * j;
                // Commons Math spline pieces take their argument as an offset from their own left
                // knot, hence step * j instead of x.
                double y = polynomialFunctions[i].value(step * j);
                data[0][i * INTERMEDIATE_POINTS_PER_SPLINE + j] = x;
                data[1][i * INTERMEDIATE_POINTS_PER_SPLINE + j] = y;
            }
        }

        double lastKnot = knots[knots.length - 1];
        // The last piece is evaluated across its full width to get the value at the final knot.
        double lastAccuracy = polynomialFunctions[polynomialFunctions.length - 1].value(lastKnot - knots[knots.length - 2]);
        data[0][polynomialFunctions.length * INTERMEDIATE_POINTS_PER_SPLINE] = lastKnot;
        data[1][polynomialFunctions.length * INTERMEDIATE_POINTS_PER_SPLINE] = lastAccuracy;

        // compress to one representative point per step between 0 and 1
        if (data[0].length > REPRESENTERS_COUNT + 1) {
            // Thinning runs only when there are more than 1001 samples, that is, more than 100
            // pieces. The thinned curve is pinned to (0, 0) at the start and (1, 1) at the end.
            double[][] spareData = new double[REPRESENTERS_COUNT + 1][REPRESENTERS_COUNT + 1];
            spareData[0][0] = 0;
            spareData[1][0] = 0;
            int previousIndex = 0;

            int j = 1;
            for (double treshold = REPRESENTER_STEP; treshold < 1; treshold += REPRESENTER_STEP) {
                // Binary search needs the sampled x values in ascending order, which holds while
                // the knots rise. On a miss, this takes the first sample at or above the
                // threshold, clamped to the last sample.
                int binarySearch = Arrays.binarySearch(data[0], treshold);
                int index;
                if (binarySearch >= 0) {
                    index = binarySearch;
                } else {
                    index = Math.min(-binarySearch - 1, data[0].length - 1);
                }
                // The representative is the sample midway between this threshold's index and the
                // previous one. For example, indices 10 and 30 pick sample 20.
                int representerIndex = (previousIndex + index) / 2;
                spareData[0][j] = data[0][representerIndex];
                spareData[1][j] = data[1][representerIndex];

                previousIndex = index;
                j++;
            }
            spareData[0][REPRESENTERS_COUNT] = 1;
            spareData[1][REPRESENTERS_COUNT] = 1;

            data = spareData;
        }

        modelVisualizer.visualize(title, "Spline interpolation", data[0], data[1]);
    }
}
