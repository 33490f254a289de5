/*
 * Turns evaluation document results into CSV reports: one table per field of cumulative accuracy
 * by score, and one table of accuracy against automation rate. The constructor does all the
 * counting through a ScoreAccuracyMapper, and the save methods only format and write its results.
 * Field names found in the results become file names, and existing files at those paths are
 * overwritten.
 */
package com.dorsadex.automl.statistics.pr;

import com.dorsadex.automl.statistics.pr.calculator.AutomationRateChartPointCalculator;
import com.dorsadex.automl.statistics.pr.model.AccuracyInfo;
import com.dorsadex.automl.statistics.pr.model.AutomationRateChartPoint;
import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Contains statistics and points distribution
 */
public class EvaluationStatistics {

    public static final String ACCURACY_AR_CHART_FILE_NAME = "accuracy-rate-chart.csv";
    public static final String SCORE_ACCURACY_DIR = "score-accuracy";

    private static final String[] ACCURACY_INFO_HEADERS = {"SCORE", "ACCURACY", "EXTRACTED", "GOLD", "CORRECT"};
    private static final String[] DOCUMENT_INFO_HEADERS = {"ACCURACY", "RATE"};

    private static final String CSV_TYPE_FORMAT = ".csv";

    /**
     * This is the key view of the mapper's per-field map, so it lists each field that appeared in
     * any result.
     */
    private Set<String> fields;

    private ScoreAccuracyMapper scoreAccuracyMapper;

    /**
     * @param documentResults Evaluation document results
     */
    public EvaluationStatistics(List<EvaluationDocumentResult> documentResults) {
        this.scoreAccuracyMapper = new ScoreAccuracyMapper(documentResults);
        this.fields = scoreAccuracyMapper.getFields();
    }

    public void save(Path evaluationPath) throws IOException {
        // Order matters: createDirectories in the first call also creates evaluationPath itself,
        // which the second call writes into without creating it.
        saveAccuracyInfo(evaluationPath.resolve(SCORE_ACCURACY_DIR));
        saveAccuracyRateInfo(evaluationPath);
    }

    /**
     * Method will save accuracy information to target file
     */
    public void saveAccuracyInfo(Path path) throws IOException {
        Files.createDirectories(path);
        for (String field : fields) {
            Map<Double, AccuracyInfo> scoreAccuracyMap = scoreAccuracyMapper.getScoreAccuracyMap(field);
            // Each field gets its own file named after the field, in the score-accuracy directory.
            Path printInfoPath = path.resolve(field + CSV_TYPE_FORMAT);

            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(printInfoPath),
                    CSVFormat.DEFAULT.withHeader(ACCURACY_INFO_HEADERS))) {
                // Rows follow the mapper's descending score order, and each row's counts are
                // running totals over that score and all higher ones.
                for (Map.Entry<Double, AccuracyInfo> entry : scoreAccuracyMap.entrySet()) {
                    AccuracyInfo accuracyInfo = entry.getValue();
                    printer.printRecord(entry.getKey(), accuracyInfo.getAccuracy(), accuracyInfo.getExtracted(),
                            accuracyInfo.getGold(), accuracyInfo.getCorrect());
                }
            }
        }
    }

    /**
     * Method will save accuracy and rate information to target file
     */
    public void saveAccuracyRateInfo(Path printDir) throws IOException {
        // The calculator reads the same mapper, so this file and the per-field files describe the
        // same counts.
        AutomationRateChartPointCalculator rateCalculator = new AutomationRateChartPointCalculator(this.scoreAccuracyMapper);
        List<AutomationRateChartPoint> points = rateCalculator.calculate();
        Path printInfoPath = printDir.resolve(ACCURACY_AR_CHART_FILE_NAME);

        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(printInfoPath),
                CSVFormat.DEFAULT.withHeader(DOCUMENT_INFO_HEADERS))) {
            for (AutomationRateChartPoint point : points) {
                // Accuracy is written to three decimals and rate to sixteen, both through
                // String.format with the default locale.
                printer.printRecord(String.format("%.3f", point.getAccuracy()), String.format("%.16f", point.getRate()));
            }
        }
    }
}
