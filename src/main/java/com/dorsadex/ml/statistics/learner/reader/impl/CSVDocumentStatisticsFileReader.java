/*
 * Parses a CSV file with a header line into document points, one per data row. Each point takes
 * its accuracy and rate from the columns with those names.
 */
package com.dorsadex.ml.statistics.learner.reader.impl;

import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public class CSVDocumentStatisticsFileReader implements StatisticsFileReader<List<DocumentPoint>> {

    private static final String ACCURACY_HEADER = "ACCURACY";
    private static final String RATE_HEADER = "RATE";

    @Override
    public List<DocumentPoint> read(Path path) throws IOException {
        // Columns are read by the ACCURACY and RATE names in the first line, whatever their
        // order.
        try (CSVParser csvParser = new CSVParser(Files.newBufferedReader(path),
                CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord())) {
            // getRecords loads every row into memory before streaming, and collecting keeps the
            // file's row order.
            return csvParser.getRecords().parallelStream().map(
                    r -> {
                        // A non-numeric cell makes Double.valueOf throw NumberFormatException, and
                        // a missing column makes get fail; either ends the whole read.
                        final double accuracy = Double.valueOf(r.get(ACCURACY_HEADER));
                        final double rate = Double.valueOf(r.get(RATE_HEADER));
                        DocumentPoint point = DocumentPoint.of(accuracy, rate);
                        // Setting both values again after of leaves the point holding this row's
                        // values, whatever of does with its arguments.
                        point.setAccuracy(accuracy);
                        point.setRate(rate);
                        return point;
                    }
            ).collect(Collectors.toList());

        }
    }
}
