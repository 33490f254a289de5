/*
 * Checks the data-set sensitivity statistics end to end and the confidence bounds of the final
 * bootstrap step. The first test lays out one experiment folder as the classification printer and
 * a description file would leave it, runs the calculator, and reads the CSV it saves under
 * bootstrapping. The second test feeds 199 evenly spaced iteration scores straight to the final
 * step to pin how the confidence level chooses the interval bounds.
 */
package com.dorsadex.vds.nlp.statistics.sensitivity;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.sdk.nlp.component.statistics.model.ClassificationDocumentResult;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.ClassificationGoldVsExtractedCSVPrinter;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data-set sensitivity statistics read the per-document outcomes that the classification
 * statistics print into each experiment's training output.
 */
public class DatasetSensitivityClassificationStatisticsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsClassificationOutcomesOfEachExperiment() throws Exception {
        Path experiments = temp.getRoot().toPath();
        // The calculator looks for the printed outcomes at this path under each experiment folder.
        Path statistics = Files.createDirectories(experiments.resolve("exp1/training/output/statistics/final"));
        new ClassificationGoldVsExtractedCSVPrinter().print(Arrays.asList(
                new ClassificationDocumentResult("d1", "Apple", "Apple", BigDecimal.ONE),
                new ClassificationDocumentResult("d2", "Intel", "Intel", BigDecimal.ONE)), statistics);
        // The description text comes back as the second column of the experiment's result row.
        Files.write(experiments.resolve("exp1/description.txt"), "Training set size: 2".getBytes());

        new DatasetSensitivityStatisticsCalculator().calculateClassificationAndSave(
                experiments, new DatasetSensitivityConfiguration.Builder().build(), 0.95);

        List<String> lines = Files.readAllLines(experiments.resolve("bootstrapping/final-statistics.csv"));
        // One header line plus one row for the single experiment; the message prints the lines if
        // the count is off.
        assertEquals(lines.toString(), 2, lines.size());
        // every document is a true positive, so every bootstrap sample scores 1
        assertEquals("exp1,Training set size: 2,1.0,1.0,1.0", lines.get(1).substring(0, "exp1,Training set size: 2,1.0,1.0,1.0".length()));
    }

    @Test
    public void confidenceLevelLeavesHalfTheRestInEachTail() {
        List<BaseSensitivityStatisticsCalculator.ExperimentStatistics> iterations = new ArrayList<>();
        for (int i = 1; i <= 199; i++) {
            // The three scores are i/200 for i from 1 to 199, so F1 runs from 0.005 to 0.995 in
            // steps of 0.005.
            iterations.add(new BaseSensitivityStatisticsCalculator.ExperimentStatistics(i / 200d, i / 200d, i / 200d, i));
        }

        BaseSensitivityStatisticsCalculator.ModelSensitivityStatistics statistics =
                new DatasetSensitivityStatisticsCalculator().calculateFinalBootstrappingStatistics(iterations, 0.95);

        // a 95% interval runs from the 2.5th to the 97.5th percentile
        assertEquals(0.025, statistics.getConfidenceIntervalF1LowBound(), 1e-9);
        // With 0.95, 2.5% lies in each tail, so the bounds are the 5th value, 0.025, and the 195th
        // value, 0.975.
        assertEquals(0.975, statistics.getConfidenceIntervalF1UpperBound(), 1e-9);
    }
}
