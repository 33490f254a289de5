/*
 * Trains an inner model on score-accuracy points and remembers the first and last point as bounds.
 * To predict, it normalizes the input score, then returns the nearer bound's accuracy when the
 * score falls outside the bounds, or the inner model's prediction when it falls inside. Training
 * needs only the inner model, while prediction also needs a normalizer.
 */
package com.dorsadex.automl.statistics.learner.model.impl;

import com.dorsadex.automl.statistics.exception.ModelConfigurationException;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.List;

import static com.dorsadex.automl.statistics.exception.ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED;
import static com.dorsadex.automl.statistics.exception.ModelConfigurationException.Message.NO_NORMALIZER_PROVIDED;
import static com.dorsadex.automl.statistics.exception.ModelConfigurationException.Message.NO_TRAINING_MODEL_PROVIDED;

public class ScoreAccuracyPerFieldInterpolationModel
        extends InterpolationBaseModel<List<ScoreAccuracyPoint>, Double, Double> {

    @Override
    public void train(List<ScoreAccuracyPoint> data) {
        if (data.isEmpty()) {
            throw new ModelConfigurationException(NO_INPUT_DATA_PROVIDED.getText());
        }

        if (trainingModel == null) {
            throw new ModelConfigurationException(NO_TRAINING_MODEL_PROVIDED.getText());
        }

        // The first and last list entries are taken as the lowest and highest points, so the data
        // must be sorted by score.
        this.lowestPoint = data.get(0);
        this.highestPoint = data.get(data.size() - 1);

        trainingModel.train(data);
    }

    @Override
    public Double predict(Double data) {
        if (normalizer == null) {
            throw new ModelConfigurationException(NO_NORMALIZER_PROVIDED.getText());
        }

        if (trainingModel == null) {
            throw new ModelConfigurationException(NO_TRAINING_MODEL_PROVIDED.getText());
        }

        data = normalizer.normalize(data);

        // Example: with a lowest point of (0.2, 0.1), a normalized score of 0.1 returns 0.1
        // without calling the inner model. Before training the bounds are null, so every score
        // goes to the inner model.
        if (lowestPoint != null && data < lowestPoint.getScore()) {
            return lowestPoint.getAccuracy();
        } else if (highestPoint != null && data > highestPoint.getScore()) {
            return highestPoint.getAccuracy();
        } else {
            return trainingModel.predict(data);
        }
    }
}
