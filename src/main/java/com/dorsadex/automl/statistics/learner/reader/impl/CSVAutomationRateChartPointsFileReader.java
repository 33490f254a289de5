package com.dorsadex.automl.statistics.learner.reader.impl;

import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.automl.statistics.pr.model.AutomationRateChartPoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * File must contain headers with '{@code ACCURACY,RATE}' names. Columns order is not important,
 * but duplicates in columns are not allowed
 */
public class CSVAutomationRateChartPointsFileReader implements StatisticsFileReader<List<AutomationRateChartPoint>> {

    private static final String ACCURACY_HEADER = "ACCURACY";
    private static final String RATE_HEADER = "RATE";

    @Override
    public List<AutomationRateChartPoint> read(Path inputPath) throws IOException {
        // The first line is read as the header, and columns are bound by the names it holds,
        // whatever their order.
        try(CSVParser parser = new CSVParser(Files.newBufferedReader(inputPath), CSVFormat.DEFAULT
                .withHeader().withSkipHeaderRecord())) {
            // Collecting a parallel stream into a list keeps file order, and a file with only a
            // header line yields an empty list.
            return parser.getRecords().parallelStream().map(record -> AutomationRateChartPoint.of(
                    Double.parseDouble(record.get(ACCURACY_HEADER)),
                    Double.parseDouble(record.get(RATE_HEADER))
            )).collect(Collectors.toList());
        }
    }
}
