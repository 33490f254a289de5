/*
 * Scores a score-to-accuracy model by mean squared error over the given points and writes the
 * value as a one-row CSV under an MSE header. Each point's score is passed to predict, and the
 * squared gaps to the observed accuracies are averaged.
 */
package com.dorsadex.automl.statistics.learner.metrics.impl;

import com.google.common.collect.Lists;
import com.dorsadex.automl.statistics.exception.ModelSerializationException;
import com.dorsadex.automl.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.automl.statistics.learner.model.impl.BaseModel;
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
                                        List<ScoreAccuracyPoint> data, Path path) {

        List<Double> x = Lists.newArrayListWithExpectedSize(data.size());
        List<Double> y = Lists.newArrayListWithExpectedSize(data.size());

        data.forEach(scoreAccuracyPoint -> {
            x.add(scoreAccuracyPoint.getScore());
            y.add(scoreAccuracyPoint.getAccuracy());
        });
        // Example: errors of 0.1 and 0.3 give (0.01 + 0.09) / 2 = 0.05. Empty data divides 0.0 by
        // 0, which yields NaN, and NaN is what gets written.
        double result = 0;
        for (int i = 0; i < data.size(); i++) {
            double predicted = model.predict(x.get(i));
            result += Math.pow((y.get(i) - predicted), 2);
        }
        result /= data.size();
        // Files.newBufferedWriter creates the file or truncates an existing one. I/O failures
        // surface as ModelSerializationException.
        try (CSVPrinter csvPrinter = new CSVPrinter(Files.newBufferedWriter(path), CSVFormat.DEFAULT.withHeader(METRIC_HEADERS))) {
            csvPrinter.printRecord(result);
        } catch (IOException e) {
            throw new ModelSerializationException(e);
        }
    }
}
