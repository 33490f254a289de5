/*
 * Fits a non-decreasing step curve to score/accuracy points with the pool adjacent violators
 * algorithm, and predicts by linear interpolation between fitted neighbours. train copies the
 * scores in the order given and passes the accuracies to applyPAVA, which fills
 * interpolatedAccuracies index for index with score. predict and visualize both need that state
 * and throw when it is missing.
 */
package com.dorsadex.ml.statistics.learner.model.impl;

import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.dorsadex.ml.statistics.exception.ModelNotTrainedException;
import com.dorsadex.ml.statistics.exception.ModelVisualizationException;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

/**
 * Isotonic regression with linear interpolation between fitted points
 */
public class IsotonicRegression extends BaseModel<List<ScoreAccuracyPoint>, Double, Double> {

    /**
     * Fitted accuracy per training point, with the same length and order as score; null until
     * train runs.
     */
    private double[] interpolatedAccuracies;
    private double[] score;

    @Override
    public void train(List<ScoreAccuracyPoint> trainData) {
        List<Double> scores = Lists.newArrayListWithExpectedSize(trainData.size());
        List<Double> accuracies = Lists.newArrayListWithExpectedSize(trainData.size());

        trainData.forEach(p -> {
            scores.add(p.getScore());
            accuracies.add(p.getAccuracy());
        });
        score = Doubles.toArray(scores);

        applyPAVA(Doubles.toArray(accuracies));
    }

    @Override
    public Double predict(Double value) {
        if (interpolatedAccuracies == null) {
            throw new ModelNotTrainedException(ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED.getText());
        }
        // Binary search needs score sorted ascending, and train keeps the input order, so the data
        // must arrive sorted by score. An exact hit returns the fitted value, and a value outside
        // the range gets the nearest end value.
        int index = Arrays.binarySearch(score, value);
        if (index >= 0) return interpolatedAccuracies[index];
        index = -index - 1; //insertion index
        if (index == 0) return interpolatedAccuracies[index];
        if (index == interpolatedAccuracies.length) return interpolatedAccuracies[index - 1];
        // Example: a value of 0.5 between scores 0.4 and 0.6, fitted to 0.3 and 0.7, gives 0.5,
        // the point on the line through the two neighbours.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        double[] subScores = Arrays.copyOfRange(score, index - 1, index + 1); // from inclusive, to exclusive
        double[] subAcc = Arrays.copyOfRange(interpolatedAccuracies, index - 1, index + 1); // from inclusive, to exclusive
        PolynomialSplineFunction splineFunction = linearInterpolator.interpolate(subScores, subAcc);
        return splineFunction.value(value);
    }

    /**
     * Pool adjacent violators algorithm
     */
    private void applyPAVA(double[] originalY) {

        // Needs at least two values, because the fixed writes at index 1 fail on shorter input.
        double[] approximated = new double[originalY.length];
        // corresponds[k] holds the last original index pooled into block k, approximated[k] holds
        // that block's mean, and j indexes the newest block.
        int[] corresponds = new int[originalY.length];
        corresponds[0] = 0;
        corresponds[1] = 1;
        approximated[0] = originalY[0];
        approximated[1] = originalY[1];
        int j = 0;
        for (int i = 1; i < originalY.length; i++) {
            j = j + 1;
            approximated[j] = originalY[i];

            // A value below the previous block replaces both with their mean weighted by block size,
            // repeating back down to block 0.
            while (j > 0 && (approximated[j] < approximated[j - 1])) {
                int start = j > 1 ? corresponds[j - 2] : -1;
                // The weights are block sizes: the current block spans corresponds[j-1]+1 through
                // i, and the previous block spans start+1 through corresponds[j-1]. Example: [0.5,
                // 0.3, 0.8] pools the first two values into (1*0.3 + 1*0.5) / 2 = 0.4, leaving
                // blocks that end at 1 and 2, and the result [0.4, 0.4, 0.8].
                approximated[j - 1] = ((i - corresponds[j - 1]) * approximated[j]
                        + (corresponds[j - 1] - start) * approximated[j - 1]) / (i - start);
                j = j - 1;
            }
            // The surviving block, merged or not, now ends at original index i.
            corresponds[j] = i;
        }

        interpolatedAccuracies = new double[originalY.length];
        // Block 0 fills positions 0 through corresponds[0], block k positions corresponds[k-1]+1
        // through corresponds[k].
        Arrays.fill(interpolatedAccuracies, 0, corresponds[0] + 1, approximated[0]);
        for (int k = 1; k < j + 1; k++) {
            for (int l = corresponds[k - 1] + 1; l < corresponds[k] + 1; l++) {
                interpolatedAccuracies[l] = approximated[k];
            }
        }
    }

    @Override
    public void visualize(String outputImgPath) {
        if (interpolatedAccuracies == null || score == null) {
            throw new ModelVisualizationException(new ModelNotTrainedException(ModelNotTrainedException.Message.MODEL_IS_NOT_TRAINED.getText()));
        }

        List<Double> scoresToVisualize = new ArrayList<>();
        List<Double> accuraciesToVisualize = new ArrayList<>();
        // Keeps the first and last points plus each interior point whose value differs from the
        // last kept one or from its successor, that is, the ends of each flat run. Example: fitted
        // [0.4, 0.4, 0.4, 0.8, 0.8] keeps indices 0, 2, 3 and 4.
        double last = interpolatedAccuracies[0];
        scoresToVisualize.add(score[0]);
        accuraciesToVisualize.add(interpolatedAccuracies[0]);
        for (int i = 1; i < interpolatedAccuracies.length - 1; i++) {
            if (interpolatedAccuracies[i] != last ||
                    interpolatedAccuracies[i + 1] != interpolatedAccuracies[i]) {
                scoresToVisualize.add(score[i]);
                accuraciesToVisualize.add(interpolatedAccuracies[i]);
                last = interpolatedAccuracies[i];
            }
        }
        scoresToVisualize.add(score[score.length - 1]);
        accuraciesToVisualize.add(interpolatedAccuracies[interpolatedAccuracies.length - 1]);

        modelVisualizer.visualize(outputImgPath, "Isotonic regression", Doubles.toArray(scoresToVisualize), Doubles.toArray(accuraciesToVisualize));
    }
}
