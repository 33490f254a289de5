/*
 * Wraps a delegate model for score-to-accuracy prediction, adding input checks, normalization and
 * clamping at the training range. train records the first and last points as bounds and trains the
 * delegate on the unchanged data. predict normalizes its input, returns a bound's accuracy when
 * the value falls outside the range, and otherwise asks the delegate.
 */
package com.dorsadex.ml.statistics.learner.model.impl;

import com.dorsadex.ml.statistics.exception.ModelConfigurationException;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.List;

/**
 * BaseModel extensions class which handles input to model as per field
 * Interpolates regression on training data and predicts it
 * Reads score, handles out of boundaries cases and calls @class trainingModel to make prediction
 */
public class ScoreAccuracyPerFieldInterpolationModel extends InterpolationBaseModel<List<ScoreAccuracyPoint>, Double, Double> {

    @Override
    public void train(List<ScoreAccuracyPoint> inputData) {
        if (inputData.isEmpty()) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED.getText());
        }
        if (trainingModel == null) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_TRAINING_MODEL_PROVIDED.getText());
        }
        // The bounds are taken by position, so inputData is expected to be sorted by ascending
        // score.
        lowestPoint = inputData.get(0);
        highestPoint = inputData.get(inputData.size() - 1);
        trainingModel.train(inputData);
    }

    @Override
    public Double predict(Double value) {
        if (normalizer == null) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_NORMALIZER_PROVIDED.getText());
        }
        if (trainingModel == null) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_TRAINING_MODEL_PROVIDED.getText());
        }
        double normalized = normalizer.normalize(value);
        // Example: with bounds at scores 0.1 and 0.9, a normalized 0.05 returns the lowest point's
        // accuracy without consulting the delegate. Before train the bounds are null, so the
        // delegate alone decides.
        if (lowestPoint != null && normalized < lowestPoint.getScore()) {
            return lowestPoint.getAccuracy();
        } else if (highestPoint != null && normalized > highestPoint.getScore()) {
            return highestPoint.getAccuracy();
        }
        return trainingModel.predict(normalized);
    }
}
