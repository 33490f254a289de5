package com.dorsadex.automl.statistics.learner.reader.impl;

import com.dorsadex.automl.statistics.learner.metrics.ModelMetrics;
import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * File must contain headers with '{@code MSE,STANDARD_DEVIATION}' names and one record. Columns order is not important,
 * but duplicates in columns are not allowed
 */
public class CSVModelMetricsStatisticsFileReader implements StatisticsFileReader<ModelMetrics> {

    private static final String MSE_HEADER = "MSE";
    private static final String STANDARD_DEVIATION_HEADER = "STANDARD_DEVIATION";

    @Override
    public ModelMetrics read(Path inputPath) throws IOException {
        // Columns bind by the names in the first line, which is always skipped as the
        // header.
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(inputPath), CSVFormat.DEFAULT
                .withHeader().withSkipHeaderRecord())) {
            Iterator<CSVRecord> iterator = parser.iterator();
            // A file with no data row fails here, and the message names model-metrics.csv whatever
            // path was read.
            if (!iterator.hasNext()) {
                throw new IllegalArgumentException("model-metrics.csv is empty.");
            }
            // Only the first data row is used; STANDARD_DEVIATION is mapped but never read.
            CSVRecord record = iterator.next();
            return new ModelMetrics(
                    Double.valueOf(record.get(MSE_HEADER))
            );
        }
    }
}
