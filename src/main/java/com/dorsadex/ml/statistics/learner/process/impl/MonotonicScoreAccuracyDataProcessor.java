/*
 * Makes accuracy non-decreasing along a list of score-accuracy points by carrying any larger
 * earlier accuracy forward. It changes the given points in place and returns the same list. Null
 * or empty input is rejected with a configuration exception.
 */
package com.dorsadex.ml.statistics.learner.process.impl;

import com.dorsadex.ml.statistics.exception.ModelConfigurationException;
import com.dorsadex.ml.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.ml.statistics.learner.process.DataPreProcessor;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.List;

public class MonotonicScoreAccuracyDataProcessor implements
        DataPreProcessor<List<ScoreAccuracyPoint>, List<ScoreAccuracyPoint>> {


    @Override
    public List<ScoreAccuracyPoint> process(List<ScoreAccuracyPoint> statsPerField,
                                            AbstractModelConfiguration configuration) {
        if (statsPerField == null || statsPerField.isEmpty()) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED.getText());
        }

//      Make accuracy monotonic non-decreasing along the list
        for (int i = 1; i < statsPerField.size(); i++) {
            // This follows the list's own order, not score order; nothing is sorted here.
            ScoreAccuracyPoint prev = statsPerField.get(i - 1);
            ScoreAccuracyPoint next = statsPerField.get(i);
            // Comparing against the already raised previous point carries a peak across several
            // drops: accuracies 0.5, 0.8, 0.6, 0.7 become 0.5, 0.8, 0.8, 0.8.
            if (prev.getAccuracy() > next.getAccuracy()) {
                // This mutates the point object itself, so any other holder of it sees the raised
                // accuracy.
                next.setAccuracy(prev.getAccuracy());
            }
        }

        return statsPerField;
    }


}
