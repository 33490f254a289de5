/*
 * Fits a monotone spline to score/accuracy points through MonotonicSplineInterpolator, and
 * predicts by evaluating the resulting piecewise polynomial. The fitted PolynomialSplineFunction
 * is the only state. write and read store and rebuild it for Kryo in a fixed field order.
 * visualize samples it into point arrays for the model visualizer, thinning them when the curve
 * has many segments.
 */
package com.dorsadex.ml.statistics.learner.model.impl;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.dorsadex.ml.statistics.exception.ModelNotTrainedException;
import com.dorsadex.ml.statistics.exception.ModelSerializationException;
import com.dorsadex.ml.statistics.exception.ModelVisualizationException;
import com.dorsadex.automl.statistics.learner.model.spline.MonotonicSplineInterpolator;
import com.dorsadex.automl.statistics.learner.model.spline.MonotonicSplinePolynomialFunction;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Monotone spline interpolation with predefined serialization
 *
 * @see MonotonicSplineInterpolator
 */
public class SplineScoreAccuracyInterpolator extends BaseModel<List<ScoreAccuracyPoint>, Double, Double>
        implements KryoSerializable {

    /**
     * Number of samples drawn along each spline segment when plotting.
     */
    private static final int INTERMEDIATE_POINTS_PER_SPLINE = 10;
    /**
     * Grid spacing and number of grid intervals used to thin the plot once it would exceed
     * REPRESENTERS_COUNT + 1 points.
     */
    private static final double REPRESENTER_STEP = 0.001;
    private static final int REPRESENTERS_COUNT = 1000;

    private PolynomialSplineFunction polynomialSplineFunction;

    @Override
    public void train(List<ScoreAccuracyPoint> trainData) {
        List<Double> scores = Lists.newArrayListWithExpectedSize(trainData.size());
        List<Double> accuracies = Lists.newArrayListWithExpectedSize(trainData.size());

        MonotonicSplineInterpolator splineInterpolator = new MonotonicSplineInterpolator();
        trainData.forEach(p -> {
            scores.add(p.getScore());
            accuracies.add(p.getAccuracy());
        });

        polynomialSplineFunction = splineInterpolator.interpolate(Doubles.toArray(scores), Doubles.toArray(accuracies));
    }

    @Override
    public Double predict(Double input) {
        if (polynomialSplineFunction == null) {
            throw new ModelNotTrainedException(ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED.getText());
        }
        // PolynomialSplineFunction throws OutOfRangeException for input outside the knot range.
        return polynomialSplineFunction.value(input);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        if (polynomialSplineFunction == null) {
            throw new ModelSerializationException(new ModelNotTrainedException(ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED.getText()));
        }
        // Layout: knot count, knots, polynomial count, then for each polynomial its x0,
        // coefficient count and coefficients; read must consume the fields in exactly this order.
        // The cast throws ClassCastException for any polynomial that is not a
        // MonotonicSplinePolynomialFunction.
        double[] knots = polynomialSplineFunction.getKnots();
        output.writeInt(knots.length);
        output.writeDoubles(knots, 0, knots.length);
        PolynomialFunction[] polynomialFunctions = polynomialSplineFunction.getPolynomials();
        output.writeInt(polynomialFunctions.length);
        for (PolynomialFunction function : polynomialFunctions) {
            output.writeDouble(((MonotonicSplinePolynomialFunction) function).getX0());
            double[] functionCoeffs = function.getCoefficients();
            output.writeInt(functionCoeffs.length);
            output.writeDoubles(functionCoeffs, 0, functionCoeffs.length);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        int knotsNumber = input.readInt();
        double[] knots = input.readDoubles(knotsNumber);
        int functionsNumber = input.readInt();
        PolynomialFunction[] functions = new MonotonicSplinePolynomialFunction[functionsNumber];
        for (int i = 0; i < functionsNumber; ++i) {
            double x0 = input.readDouble();
            int numOfCoeffs = input.readInt();
            functions[i] = new MonotonicSplinePolynomialFunction(x0, input.readDoubles(numOfCoeffs));
        }
        // Rebuilds the function from the stored knots and polynomials, so a model that has been
        // read predicts without retraining.
        polynomialSplineFunction = new PolynomialSplineFunction(knots, functions);
    }

    @Override
    public void visualize(String outputImgPath) {
        if (polynomialSplineFunction == null) {
            throw new ModelVisualizationException(new ModelNotTrainedException(ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED.getText()));
        }
        double[] knots = polynomialSplineFunction.getKnots();
        PolynomialFunction[] functions = polynomialSplineFunction.getPolynomials();
        // Each segment contributes INTERMEDIATE_POINTS_PER_SPLINE samples, plus one closing point
        // at the last knot. Three knots give two segments and 21 points.
        double[][] resultXYToVisualize = new double[2][functions.length * INTERMEDIATE_POINTS_PER_SPLINE + 1]; // separated for x (score) and y (accuracy)
        for (int i = 0; i < functions.length; i++) {
            double step = (knots[i + 1] - knots[i]) / INTERMEDIATE_POINTS_PER_SPLINE;
            for (int j = 0; j < INTERMEDIATE_POINTS_PER_SPLINE; j++) {
                double value = knots[i] + j * step;
                // Each polynomial is evaluated at the offset from its segment's start knot,
                // matching how PolynomialSplineFunction evaluates it. Example: knots 0 and 0.5
                // give a step of 0.05 and samples at x = 0, 0.05, ..., 0.45.
                double predection = functions[i].value(j * step);
                resultXYToVisualize[0][i * INTERMEDIATE_POINTS_PER_SPLINE + j] = value;
                resultXYToVisualize[1][i * INTERMEDIATE_POINTS_PER_SPLINE + j] = predection;
            }
        }
        double value = knots[knots.length - 1];
        // The closing point evaluates the last polynomial at its full segment length, which
        // reaches the last knot.
        double predection = functions[functions.length - 1].value(value - knots[knots.length - 2]);
        resultXYToVisualize[0][functions.length * INTERMEDIATE_POINTS_PER_SPLINE] = value;
        resultXYToVisualize[1][functions.length * INTERMEDIATE_POINTS_PER_SPLINE] = predection;

        // More than 100 segments yields over 1001 points, which are then thinned.
        if (resultXYToVisualize[0].length > REPRESENTERS_COUNT + 1) {
            resultXYToVisualize = getRepresentativePointsSubset(resultXYToVisualize);
        }

        modelVisualizer.visualize(outputImgPath, "Spline interpolation", resultXYToVisualize[0], resultXYToVisualize[1]);
    }

    private double[][] getRepresentativePointsSubset(double[][] resultXYToVisualize) {
        // Only rows 0 and 1 are filled, holding x and y, each REPRESENTERS_COUNT + 1 long. The
        // first and last entries are pinned to (0, 0) and (1, 1) regardless of the curve's values.
        double[][] result = new double[REPRESENTERS_COUNT + 1][REPRESENTERS_COUNT + 1];
        result[0][0] = 0;
        result[1][0] = 0;

        int prev = 0;
        int i = 1;
        // Walks a fixed grid from REPRESENTER_STEP towards 1. For each grid position it finds
        // where the position falls in the sorted x samples, clamped to the last index, then takes
        // the sample midway between that index and the previous one. Example: landings at index 40
        // and then 60 pick sample 50.
        for (double currentPos = REPRESENTER_STEP; currentPos < 1; currentPos += REPRESENTER_STEP) {
            int indexFound = Arrays.binarySearch(resultXYToVisualize[0], currentPos);
            int positiveIndex = indexFound >= 0 ? indexFound : Math.min(-indexFound - 1, resultXYToVisualize[0].length - 1);
            int representerIndex = (prev + positiveIndex) / 2;
            result[0][i] = resultXYToVisualize[0][representerIndex];
            result[1][i] = resultXYToVisualize[1][representerIndex];
            ++i;
            prev = positiveIndex;
        }
        result[0][REPRESENTERS_COUNT] = 1;
        result[1][REPRESENTERS_COUNT] = 1;

        return result;
    }

}
