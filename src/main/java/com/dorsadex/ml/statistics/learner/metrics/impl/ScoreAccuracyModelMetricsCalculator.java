/*
 * Measures how well a score-to-accuracy model fits a set of points. Each point's score is passed
 * to predict, and the squared differences from the recorded accuracy are averaged into a mean
 * squared error. That single value is written as a one-column CSV under an MSE header.
 */
package com.dorsadex.ml.statistics.learner.metrics.impl;

import com.google.common.collect.Lists;
import com.dorsadex.ml.statistics.exception.ModelSerializationException;
import com.dorsadex.ml.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.ml.statistics.learner.model.impl.BaseModel;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ScoreAccuracyModelMetricsCalculator implements ModelMetricsCalculator<List<ScoreAccuracyPoint>, Double, Double> {

    private static final String[] METRIC_HEADERS = {"MSE"};

    @Override
    public void calculateAndSaveMetrics(BaseModel<List<ScoreAccuracyPoint>, Double, Double> model,
                                        List<ScoreAccuracyPoint> originalInput,
                                        Path filePathToSave) {
        List<Double> scores = Lists.newArrayListWithExpectedSize(originalInput.size());
        List<Double> originalAccuracies = Lists.newArrayListWithExpectedSize(originalInput.size());
        originalInput.forEach(point -> {
            scores.add(point.getScore());
            originalAccuracies.add(point.getAccuracy());
        });
        double mse = 0;
        for (int i = 0; i < originalInput.size(); i++) {
            double prediction = model.predict(scores.get(i));
            mse += Math.pow(originalAccuracies.get(i) - prediction, 2);
        }
        // Example: points (0.2, 0.5) and (0.8, 0.9) predicted as 0.6 and 0.9 give (0.01 + 0) / 2 =
        // 0.005. An empty list divides 0 by 0 and yields NaN.
        mse = mse / originalInput.size();

        // The file is opened with default options, so it is created or truncated. I/O failures are
        // wrapped in ModelSerializationException.
        try (CSVPrinter csvPrinter = new CSVPrinter(Files.newBufferedWriter(filePathToSave), CSVFormat.DEFAULT.withHeader(METRIC_HEADERS))) {
            csvPrinter.printRecord(mse);
        } catch (IOException e) {
            throw new ModelSerializationException(e);
        }
    }
}
