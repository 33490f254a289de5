package com.dorsadex.automl.statistics.learner.process.impl;

import com.dorsadex.automl.statistics.exception.ModelConfigurationException;
import com.dorsadex.automl.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.automl.statistics.learner.process.DataPreProcessor;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.List;

/**
 * Monotonic data processor.
 *
 */
public class MonotonicScoreAccuracyDataProcessor
        implements DataPreProcessor<List<ScoreAccuracyPoint>, List<ScoreAccuracyPoint>> {

    /**
     * Because accuracy function should be monotonically increasing, this transformer checks if so.
     *
     * @param inputData - list of sampled score accuracies
     * @param configuration - configuration of process
     * @return - same data or updated inputData (if monotonic nature is broken)
     */
    @Override
    public List<ScoreAccuracyPoint> process(List<ScoreAccuracyPoint> inputData, AbstractModelConfiguration configuration) {
        if (inputData == null || inputData.isEmpty()) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED.getText());
        }
        ScoreAccuracyPoint previousSample;
        // A running maximum: each accuracy is raised to the previous, already raised one, so a
        // single forward pass suffices; 0.5, 0.7, 0.6, 0.8 becomes 0.5, 0.7, 0.7, 0.8.
        for (int i = 1; i < inputData.size(); i++) {
            previousSample = inputData.get(i - 1);
            ScoreAccuracyPoint currentSample = inputData.get(i);
            if (previousSample.getAccuracy() > currentSample.getAccuracy()) {
                // Points are changed in place and the same list is returned; the given order is
                // taken as score order.
                currentSample.setAccuracy(previousSample.getAccuracy());
            }
        }
        return inputData;
    }


}
