package com.dorsadex.automl.statistics.learner.reader.impl;

import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * {@code stats-per-field.csv} reader
 * <p>
 * Used to read a set of {@link ScoreAccuracyPoint} s
 * and provide them for {@link InterpolationBaseModel} for further approximation
 * </p>
 * <p>
 * File must contain headers with '{@code SCORE,ACCURACY}' names. Columns order is not important,
 * but duplicates in columns are not allowed
 * </p>
 */
public class CSVStatsPerFieldStatisticsFileReader implements StatisticsFileReader<List<ScoreAccuracyPoint>> {

    private static final String SCORE_HEADER = "SCORE";
    private static final String ACCURACY_HEADER = "ACCURACY";

    /**
     * {@inheritDoc}
     *
     * @param inputPath {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public List<ScoreAccuracyPoint> read(Path inputPath) throws IOException {
        // Columns bind by the header names read from the first line, so their order does not matter.
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(inputPath), CSVFormat.DEFAULT
                .withFirstRecordAsHeader())) {
            // Row order is kept despite the parallel stream. A non-numeric cell throws
            // NumberFormatException, and a header-only file gives an empty list.
            return parser.getRecords().parallelStream()
                    .map(record -> new ScoreAccuracyPoint(
                            Double.valueOf(record.get(SCORE_HEADER)),
                            Double.valueOf(record.get(ACCURACY_HEADER)))
                    ).collect(Collectors.toList());
        }
    }
}
