/*
 * Normalizes the scores of score-accuracy points with the configured normalizer. It returns new
 * points sorted by normalized score, keeping one point per score, with the end points (0, 0) and
 * (1, 1) added. Input points are left unchanged, and accuracies are paired back to the normalized
 * scores by index.
 */
package com.dorsadex.ml.statistics.learner.process.impl;

import com.dorsadex.ml.statistics.exception.ModelConfigurationException;
import com.dorsadex.ml.statistics.learner.config.AbstractModelConfiguration;
import com.dorsadex.ml.statistics.learner.process.DataPreProcessor;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class NormalizeSortDataProcessor implements DataPreProcessor<List<ScoreAccuracyPoint>, List<ScoreAccuracyPoint>> {

    /**
     * Since the set keys on score and data points go in first, a data point whose normalized score
     * is exactly 0 or 1 keeps its place and that end point is not added.
     */
    private static final ScoreAccuracyPoint START_OF_INTERVAL = new ScoreAccuracyPoint(0d, 0d);
    private static final ScoreAccuracyPoint END_OF_INTERVAL = new ScoreAccuracyPoint(1d, 1d);

    @Override
    public List<ScoreAccuracyPoint> process(List<ScoreAccuracyPoint> statsPerField,
                                            AbstractModelConfiguration configuration) {
        if (statsPerField == null || statsPerField.isEmpty()) {
            throw new ModelConfigurationException(ModelConfigurationException.Message.NO_INPUT_DATA_PROVIDED.getText());
        }

        // Collecting to a list keeps list order, which the index pairing below relies on.
        List<Double> scoresToNormalize = statsPerField.parallelStream().map(ScoreAccuracyPoint::getScore).collect(
                Collectors.toList());

        // The normalizer has to return one score per input in the same order for the index loop to
        // pair them correctly.
        List<Double> normalizedScores = configuration.getNormalizer().normalize(scoresToNormalize);

        // The comparator uses only the score, so a later point with an equal score is dropped:
        // scores 0.3 and 0.3 with accuracies 0.6 and 0.9 leave only (0.3, 0.6).
        Set<ScoreAccuracyPoint> distinctAndSortedData = new TreeSet<>(Comparator.comparing(ScoreAccuracyPoint::getScore));
        for (int i = 0; i < normalizedScores.size(); i++) {
            distinctAndSortedData.add(new ScoreAccuracyPoint(normalizedScores.get(i), statsPerField.get(i).getAccuracy()));
        }

        distinctAndSortedData.add(START_OF_INTERVAL);
        distinctAndSortedData.add(END_OF_INTERVAL);

        // The copy lists the points in ascending score order.
        return new ArrayList<>(distinctAndSortedData);
    }


}
