/*
 * Reads model metrics from a CSV file with a header line. It uses only the first data row, and
 * only its MSE column, to build the result.
 */
package com.dorsadex.ml.statistics.learner.reader.impl;

import com.dorsadex.ml.statistics.learner.metrics.ModelMetrics;
import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CSVModelMetricsStatisticsFileReader implements StatisticsFileReader<ModelMetrics> {

    private static final String MSE_HEADER = "MSE";
    private static final String STANDARD_DEVIATION_HEADER = "STANDARD_DEVIATION";

    @Override
    public ModelMetrics read(Path path) throws IOException {
        // Columns are read by the names in the first line, whatever their order.
        try (CSVParser csvParser = new CSVParser(Files.newBufferedReader(path),
                CSVFormat.DEFAULT.withHeader().withSkipHeaderRecord())) {
            Iterator<CSVRecord> iterator = csvParser.iterator();
            // A file with a header line and no data row, or an empty file, is rejected with
            // IllegalArgumentException rather than IOException.
            if (!iterator.hasNext()) {
                throw new IllegalArgumentException("model-metrics.csv is empty.");
            }
            // Any rows after the first are ignored.
            CSVRecord r = iterator.next();
            // A non-numeric MSE cell throws NumberFormatException.
            return new ModelMetrics(Double.valueOf(r.get(MSE_HEADER)));
        }
    }

}
