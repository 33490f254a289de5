/*
 * Parses a CSV file with a header line into score-accuracy points, one per data row, with score
 * from the SCORE column and accuracy from ACCURACY.
 */
package com.dorsadex.ml.statistics.learner.reader.impl;

import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public class CSVStatsPerFieldStatisticsFileReader implements StatisticsFileReader<List<ScoreAccuracyPoint>> {

    private static final String SCORE_HEADER = "SCORE";
    private static final String ACCURACY_HEADER = "ACCURACY";

    @Override
    public List<ScoreAccuracyPoint> read(Path path) throws IOException {
        // Columns are read by the SCORE and ACCURACY names in the first line, whatever their
        // order.
        try (CSVParser csvParser = new CSVParser(Files.newBufferedReader(path),
                CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord())) {
            // All rows load at once, and the list follows the file's row order with no sorting or
            // duplicate removal; a non-numeric cell throws NumberFormatException and fails the
            // whole read.
            return csvParser.getRecords().parallelStream().map(
                    r -> new ScoreAccuracyPoint(Double.valueOf(r.get(SCORE_HEADER)),
                            Double.valueOf(r.get(ACCURACY_HEADER)))).collect(
                    Collectors.toList());

        }
    }
}
