/*
 * Prepares score/accuracy samples for curve fitting. Scores are normalized with the
 * configuration's normalizer, paired back with their accuracies by index, then sorted by score
 * with duplicates removed. The fixed points (0, 0) and (1, 1) are added to frame the curve.
 */
package com.dorsadex.automl.statistics.learner.process.impl;

import com.dorsadex.automl.statistics.exception.ModelConfigurationException;
import com.dorsadex.automl.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.automl.statistics.learner.process.DataPreProcessor;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 *
 * Normalizes and sorts data according to normalization policy defined in provided {@link AbstractModelConfiguration}.
 *
 */
public class NormalizeSortDataProcessor implements DataPreProcessor<List<ScoreAccuracyPoint>, List<ScoreAccuracyPoint>> {

    /**
     * These two instances go into every result list, so they are shared across calls.
     */
    private static final ScoreAccuracyPoint START_OF_INTERVAL = new ScoreAccuracyPoint(0.0, 0.0);
    private static final ScoreAccuracyPoint END_OF_INTERVAL = new ScoreAccuracyPoint(1.0, 1.0);

    @Override
    public List<ScoreAccuracyPoint> process(List<ScoreAccuracyPoint> inputData, AbstractModelConfiguration configuration) {
        if (inputData == null || inputData.isEmpty()) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED.getText());
        }

        // Collecting keeps list order, so normalizedScores.get(i) below belongs to
        // inputData.get(i).
        List<Double> scores = inputData.parallelStream()
                .map(ScoreAccuracyPoint::getScore)
                .collect(Collectors.toList());

        // normalization
        List<Double> normalizedScores = configuration.getNormalizer().normalize(scores);

        // Orders and deduplicates by score alone: a point whose score equals one already present
        // is dropped, so the first input with that normalized score keeps its accuracy.
        Set<ScoreAccuracyPoint> normalizedInputData = new TreeSet<>(Comparator.comparing(ScoreAccuracyPoint::getScore));
        for (int i = 0; i < normalizedScores.size(); i++) {
            normalizedInputData.add(new ScoreAccuracyPoint(normalizedScores.get(i), inputData.get(i).getAccuracy()));
        }
        // interpolator needs additional {0; 0} and {1; 1} dots
        normalizedInputData.add(START_OF_INTERVAL);
        // Added after the data, so if a sample normalizes to exactly 0.0 or 1.0, the boundary
        // point is the one dropped. Example: DO_NOTHING scores [1.0, 0.5] give (0,0), (0.5,b),
        // (1.0,a).
        normalizedInputData.add(END_OF_INTERVAL);

        // The copy lists the points in ascending score order.
        return new ArrayList<>(normalizedInputData);
    }
}
