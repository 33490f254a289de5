/*
 * Fits a non-decreasing step function of accuracy over score with the pool-adjacent-violators
 * method, and answers queries by linear interpolation between the fitted points. train splits the
 * points into parallel score and accuracy arrays, then fits one value per input point. predict and
 * visualize read those two arrays and throw until train has filled them. Scores must arrive in
 * ascending order, because predict binary-searches them exactly as given.
 */
package com.dorsadex.automl.statistics.learner.model.impl;

import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.dorsadex.automl.statistics.exception.ModelNotTrainedException;
import com.dorsadex.automl.statistics.exception.ModelVisualizationException;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;

import static com.dorsadex.automl.statistics.exception.ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED;

/**
 * The implementation of isotonic regression interpolation - guarantees data monotonicity.
 */
public class IsotonicRegression extends BaseModel<List<ScoreAccuracyPoint>, Double, Double> {

    /**
     * Holds the fitted accuracy for each input point, in the same length and order as score. The
     * values never decrease.
     */
    private double[] interpolatedAccuracies;
    /**
     * Holds the input scores unchanged; the binary search in predict needs them in ascending
     * order.
     */
    private double[] score;

    @Override
    public void train(List<ScoreAccuracyPoint> data) {
        List<Double> x = Lists.newArrayListWithExpectedSize(data.size());
        List<Double> y = Lists.newArrayListWithExpectedSize(data.size());

        data.forEach(scoreAccuracyPoint -> {
            x.add(scoreAccuracyPoint.getScore());
            y.add(scoreAccuracyPoint.getAccuracy());
        });

        score = Doubles.toArray(x);

        double[] accuracies = Doubles.toArray(y);
        computeInterpolatedAccuracies(accuracies);
    }

    @Override
    public Double predict(Double data) {
        if (interpolatedAccuracies == null) {
            throw new ModelNotTrainedException(MODEL_IS_NOT_TRAINED.getText());
        }
        // An exact hit returns its fitted value. A miss returns -(insertion point) - 1, which is
        // decoded below.
        int position = Arrays.binarySearch(score, data);
        if (position >= 0) {
            return interpolatedAccuracies[position];
        } else {
            // Example: with scores [0.1, 0.3], fitted values [0.2, 0.6] and a query of 0.2, the
            // search returns -2. That gives position 1, and the line between indices 0 and 1
            // yields 0.4. Queries below or above the range take the first or last fitted value.
            position = -position - 1;
            if (position == 0) {
                return interpolatedAccuracies[position];
            }
            if (position == interpolatedAccuracies.length) {
                return interpolatedAccuracies[position - 1];
            }
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            return linearInterpolator
                    .interpolate(
                            Arrays.copyOfRange(score, position - 1, position + 1),
                            Arrays.copyOfRange(interpolatedAccuracies, position - 1, position + 1)
                    )
                    .value(data);
        }
    }

    /**
     * The input must hold at least two values, since indices 0 and 1 are written before the loop.
     * tmpAccuracies[k] is the value of block k, group[k] is the last input index that block
     * covers, and q indexes the newest block. Example: for [0.5, 0.3, 0.4], the first two values
     * merge into one block of 0.4. The next value, 0.4, is not below that block, so the output is
     * [0.4, 0.4, 0.4].
     */
    private void computeInterpolatedAccuracies(double[] accuracies) {
        double tmpAccuracies[] = new double[accuracies.length];
        int group[] = new int[accuracies.length];
        group[0] = 0;
        group[1] = 1;
        tmpAccuracies[0] = accuracies[0];
        tmpAccuracies[1] = accuracies[1];
        // count of blocks of accuracies
        int q = 0;
        for (int i = 1; i < accuracies.length; ++i) {
            q++;
            tmpAccuracies[q] = accuracies[i];
            // Any block may merge, and the merged value is the mean of the two block values
            // weighted by their sizes.
            while (q > 0 && tmpAccuracies[q] < tmpAccuracies[q - 1]) {
                // merge these to blocks
                int start = q > 1 ? group[q - 2] : -1;
                // start is the last index before block q-1, so the two block sizes are i -
                // group[q-1] and group[q-1] - start. The loop repeats because the merged block may
                // now sit below the block before it.
                tmpAccuracies[q - 1] =
                        (tmpAccuracies[q] * (i - group[q - 1]) + tmpAccuracies[q - 1] * (group[q - 1] - start))
                                / (i - start);
                q--;
            }
            group[q] = i;
        }

        // Expands the blocks back to one value per input point. Block i covers indices
        // group[i-1]+1 through group[i].
        interpolatedAccuracies = new double[accuracies.length];
        // Block 0 spans indices 0 to group[0].
        Arrays.fill(interpolatedAccuracies, 0, group[0] + 1, tmpAccuracies[0]);
        for (int i = 1; i < q + 1; i++) {
            for (int j = group[i - 1] + 1; j < group[i] + 1; j++) {
                interpolatedAccuracies[j] = tmpAccuracies[i];
            }
        }
    }

    @Override
    public void visualize(String title) {
        if (interpolatedAccuracies == null || score == null) {
            throw new ModelVisualizationException(new ModelNotTrainedException(MODEL_IS_NOT_TRAINED.getText()));
        }
        List<Double> filteredScore = new ArrayList<>();
        List<Double> filteredAccuracies = new ArrayList<>();
        // Keeps the first and last points plus every interior point that starts or ends a flat
        // run, so the plot shows the step shape with fewer points. Example: values [0.4, 0.4, 0.4,
        // 0.7] keep indices 0, 2 and 3.
        double prevValue = interpolatedAccuracies[0];
        filteredScore.add(score[0]);
        filteredAccuracies.add(interpolatedAccuracies[0]);
        for (int i = 1; i < interpolatedAccuracies.length - 1; i++) {
            final double currentValue = interpolatedAccuracies[i];
            if (currentValue != prevValue || interpolatedAccuracies[i + 1] != currentValue) {
                filteredScore.add(score[i]);
                filteredAccuracies.add(interpolatedAccuracies[i]);
                prevValue = currentValue;
            }
        }
        filteredScore.add(score[score.length - 1]);
        filteredAccuracies.add(interpolatedAccuracies[interpolatedAccuracies.length - 1]);
        modelVisualizer.visualize(title, "Isotonic regression", Doubles.toArray(filteredScore), Doubles.toArray(filteredAccuracies));
    }
}
