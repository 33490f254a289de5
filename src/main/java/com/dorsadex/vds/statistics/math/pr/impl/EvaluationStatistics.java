/*
 * Writes evaluation statistics for a set of document results as CSV files. A score-to-accuracy
 * mapper is built once, at construction. save then writes one score table per field plus a single
 * accuracy-rate curve file, both from that same mapper.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class EvaluationStatistics {
    private static final String[] ACCURACY_INFO_HEADERS = new String[]{"SCORE", "ACCURACY", "EXTRACTED", "GOLD", "CORRECT"};
    private static final String[] DOCUMENT_INFO_HEADERS = new String[]{"ACCURACY", "RATE"};
    private static final String CSV_TYPE_FORMAT = ".csv";
    public static final String ACCURACY_AR_CHART_FILE_NAME = "accuracy-rate-chart.csv";

    private Set<String> fields;
    private ScoreAccuracyMapper scoreAccuracyMapper;

    public EvaluationStatistics(Path path) {
        this(new DocumentResultsLoader().load(path));
    }

    public EvaluationStatistics(List<DocumentResult> documentResults) {
        scoreAccuracyMapper = new ScoreAccuracyMapper(documentResults);
        this.fields = scoreAccuracyMapper.getFields();
    }

    public void save(Path path) throws IOException {
        // The order matters: saveAccuracyInfo creates the output directory, and
        // saveAccuracyRateInfo then writes into it without creating it.
        saveAccuracyInfo(path);
        saveAccuracyRateInfo(path);
    }

    public void saveAccuracyInfo(Path path) throws IOException {
        Files.createDirectories(path);
        for (String field : fields) {
            TreeMap<Double, ScoreAccuracyMapper.AccuracyInfo> accuracyMap = scoreAccuracyMapper.getScoreAccuracyMap(field);
            // The field name becomes the file name, so a field named total is written to
            // total.csv.
            Path out = path.resolve(field + CSV_TYPE_FORMAT);
            try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(out), CSVFormat.DEFAULT.withHeader(ACCURACY_INFO_HEADERS))) {
                for (Map.Entry<Double, ScoreAccuracyMapper.AccuracyInfo> entry : accuracyMap.entrySet()) {
                    ScoreAccuracyMapper.AccuracyInfo accuracyInfo = entry.getValue();
                    // Writes one row per score entry, in the map's key order: the score, then its
                    // accuracy, extracted, gold and correct values.
                    printer.printRecord(entry.getKey(), accuracyInfo.getAccuracy(), accuracyInfo.getExtracted(), accuracyInfo.getGold(), accuracyInfo.getCorrect());
                }
            }
        }
    }

    public void saveAccuracyRateInfo(Path path) throws IOException {
        // A new calculator is built on each call from the shared mapper.
        AccuracyRatePointCalculator accuracyRatePointCalculator = new AccuracyRatePointCalculator(scoreAccuracyMapper);
        List<DocumentPoint> points = accuracyRatePointCalculator.calculate();
        Path out = path.resolve(ACCURACY_AR_CHART_FILE_NAME);
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(out), CSVFormat.DEFAULT.withHeader(DOCUMENT_INFO_HEADERS))) {
            for (DocumentPoint point : points) {
                // Accuracy is printed with three decimals, which is enough for the 0.005 steps;
                // String.format uses the default locale, which decides the decimal separator.
                printer.printRecord(String.format("%.3f", point.getAccuracy()), String.format("%.16f", point.getRate()));
            }
        }
    }
}
