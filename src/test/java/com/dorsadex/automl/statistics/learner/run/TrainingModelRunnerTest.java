/*
 * Trains a score-to-accuracy model from a small CSV through TrainingModelRunner, using a sort step
 * and a monotonic step as pre-processors. The test checks that the fitted curve never falls, that
 * the chart and metrics files are written, and that the saved model reloads with the same
 * predictions. Separate tests pin down the pooling arithmetic of IsotonicRegression and show that
 * the CSV readers find columns by header name rather than by position.
 */
package com.dorsadex.automl.statistics.learner.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.automl.statistics.learner.config.ScoreAccuracyPerFieldModelConfiguration;
import com.dorsadex.automl.statistics.learner.model.impl.InterpolationBaseModel;
import com.dorsadex.automl.statistics.learner.model.impl.IsotonicRegression;
import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.normalizer.NormalizeFunction;
import com.dorsadex.automl.statistics.learner.process.impl.MonotonicScoreAccuracyDataProcessor;
import com.dorsadex.automl.statistics.learner.process.impl.NormalizeSortDataProcessor;
import com.dorsadex.automl.statistics.learner.reader.impl.CSVAutomationRateChartPointsFileReader;
import com.dorsadex.automl.statistics.learner.reader.impl.CSVModelMetricsStatisticsFileReader;
import com.dorsadex.automl.statistics.learner.reader.impl.CSVStatsPerFieldStatisticsFileReader;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.automl.statistics.pr.model.AutomationRateChartPoint;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trains a score-to-accuracy model the way TrainScoreAccuracyModelTask does.
 */
public class TrainingModelRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void trainsMonotoneModelAndWritesItsFiles() throws Exception {
        File csv = temp.newFile("total.csv");
        // The accuracies dip twice, 0.50 to 0.35 and 0.60 to 0.55, so the pre-processors must
        // smooth them out for the monotone check to pass.
        Files.write(csv.toPath(), ("SCORE,ACCURACY\n"
                + "0.10,0.20\n0.30,0.50\n0.40,0.35\n0.55,0.60\n0.70,0.55\n0.85,0.90\n0.95,0.95\n").getBytes());
        // The trailing separator lets the file names below be appended directly.
        String out = temp.newFolder("model").getPath() + File.separator;

        ScoreAccuracyPerFieldModelConfiguration configuration = new ScoreAccuracyPerFieldModelConfiguration.Builder()
                .normalizer(NormalizeFunction.DO_NOTHING)
                .addPreProcessor(new NormalizeSortDataProcessor())
                .addPreProcessor(new MonotonicScoreAccuracyDataProcessor())
                .build();
        InterpolationBaseModel<?, Double, Double> model = TrainingModelRunner.of(configuration)
                .setPathToCsvFile(csv.getPath())
                .setFileToSavePath(out + "score-accuracy-model")
                .setImagePath(out + "score-accuracy-chart.png")
                .runLocally();

        double previous = -1;
        // The score grows by 0.05 in double arithmetic, so the last sample may not land exactly on
        // 1.0.
        for (double score = 0; score <= 1.0; score += 0.05) {
            double accuracy = model.predict(score);
            assertTrue("accuracy falls at score " + score, accuracy >= previous);
            previous = accuracy;
        }

        assertTrue(new File(out + "score-accuracy-chart.png").length() > 0);
        List<String> metrics = Files.readAllLines(new File(out + "model-metrics.csv").toPath());
        // Expects at least one line beyond the first in the metrics file.
        assertTrue(metrics.size() >= 2);

        ScoreAccuracyPerFieldInterpolationModel loaded = new CommonModelSerializer()
                .readFromFile(out + "score-accuracy-model", ScoreAccuracyPerFieldInterpolationModel.class);
        for (double score = 0; score <= 1.0; score += 0.1) {
            // The reloaded model must reproduce the in-memory predictions within 1e-9.
            assertEquals(model.predict(score), loaded.predict(score), 1e-9);
        }
    }

    @Test
    public void isotonicRegressionPoolsFirstPointAndWeightsBlocksBySize() {
        // 0.9 > 0.1 breaks the order, so the two are pooled to 0.5, which already matches the 0.5
        // that follows.
        assertArrayEquals(new double[]{0.5, 0.5, 0.5}, isotonicFit(0.9, 0.1, 0.5), 1e-9);
        // 0.8 and 0.5 pool to 0.65 over two points. That block then pools with the last 0.5 to (2
        // * 0.65 + 0.5) / 3 = 0.6, not the unweighted 0.575.
        assertArrayEquals(new double[]{0.2, 0.6, 0.6, 0.6}, isotonicFit(0.2, 0.8, 0.5, 0.5), 1e-9);
    }

    private static double[] isotonicFit(double... accuracies) {
        List<ScoreAccuracyPoint> points = new ArrayList<>();
        for (int i = 0; i < accuracies.length; i++) {
            // Each point's score is its index, so predicting at i reads back the fitted value of
            // point i.
            points.add(new ScoreAccuracyPoint(i, accuracies[i]));
        }
        IsotonicRegression regression = new IsotonicRegression();
        regression.train(points);
        return IntStream.range(0, accuracies.length).mapToDouble(i -> regression.predict((double) i)).toArray();
    }

    @Test
    public void csvReadersBindColumnsByHeaderName() throws Exception {
        // The header lists ACCURACY before SCORE, the reverse of the getters, so correct values
        // show that columns are bound by name.
        ScoreAccuracyPoint point = new CSVStatsPerFieldStatisticsFileReader().read(csv("ACCURACY,SCORE\n0.9,0.2\n")).get(0);
        assertEquals(0.2, point.getScore(), 0);
        assertEquals(0.9, point.getAccuracy(), 0);
        AutomationRateChartPoint rate = new CSVAutomationRateChartPointsFileReader().read(csv("RATE,ACCURACY\n0.7,0.95\n")).get(0);
        assertEquals(0.95, rate.getAccuracy(), 0);
        assertEquals(0.7, rate.getRate(), 0);
        // Reads MSE even though it is the second header column.
        assertEquals(0.01, new CSVModelMetricsStatisticsFileReader().read(csv("STANDARD_DEVIATION,MSE\n0.3,0.01\n")).getMse(), 0);
    }

    private Path csv(String text) throws Exception {
        Path path = temp.newFile().toPath();
        Files.write(path, text.getBytes());
        return path;
    }
}
