/*
 * Collects feature-extraction performance logs found under a working directory and writes a
 * per-component timing summary CSV. Lines from every found file feed one ComponentStatistics, then
 * each component becomes a row with the average, minimum and maximum time for FE_ON_START,
 * FE_EXTRACT and TOTAL, converted to milliseconds. Read and write failures are logged as warnings
 * rather than thrown.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import com.google.common.base.Charsets;
import com.dorsadex.nlp.uima.util.statistics.ComponentStatistics;
import com.dorsadex.nlp.uima.util.statistics.StatisticsDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FEPerformanceAggregator {

    private final static Logger logger = LoggerFactory.getLogger(FEPerformanceAggregator.class);

    public static final String FE_PERFORMANCE_LOG_FILE = "fePerformanceLog.log";
    /**
     * EnumSet iterates in enum declaration order, so headers and row cells follow the same method
     * order and stay aligned.
     */
    private static final EnumSet<ComponentStatistics.Method> logMethods = EnumSet.of(ComponentStatistics.Method.FE_ON_START,
            ComponentStatistics.Method.FE_EXTRACT, ComponentStatistics.Method.TOTAL);

    public static void aggregate(File workingDir) {
        final List<File> logFiles = PerformanceAggregatorUtils.findLogFiles(workingDir, FE_PERFORMANCE_LOG_FILE);
        // With no log files found, no CSV is written at all.
        if (logFiles.isEmpty()) {
            logger.warn("No performance log files were found under: {}", workingDir.getAbsolutePath());
            return;
        }

        final ComponentStatistics componentStatistics = new ComponentStatistics();
        logFiles.forEach(logFile -> {
            try {
                // A file that fails to read is skipped with a warning and the remaining files are
                // still read.
                FileUtils.readLines(logFile, Charsets.UTF_8).forEach(componentStatistics::append);
            } catch (Exception e) {
                logger.warn("Error occurred during reading systemPerformance file: {}", logFile.getAbsolutePath(), e);
            }
        });

        // FileWriter does not create missing directories, so output/performance must already exist
        // under the working directory or the write fails with a warning.
        final File performanceCsv = new File(workingDir, "output/performance/fePerformance.csv");
        writeStatistics(performanceCsv, componentStatistics);
    }

    private static void writeStatistics(File file, ComponentStatistics componentStatistics) {
        try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file, true))) {
            // The file is opened in append mode and the printer writes the header when created, so
            // each call appends a header row followed by its component rows.
            try (CSVPrinter csvPrinter = new CSVPrinter(fileWriter, CSVFormat.RFC4180.withHeader(createHeaders()))) {
                componentStatistics.forEach((component, stats) -> {
                    List<String> record = new ArrayList<>();
                    record.add(component);

                    logMethods.forEach(method -> {
                        final Optional<StatisticsDetails> statisticsDetails = stats.get(method);
                        if (statisticsDetails.isPresent()) {
                            // The average is cast to long first, dropping its fractional
                            // nanoseconds before conversion.
                            record.add(convertTime((long) statisticsDetails.get().getAverage()));
                            record.add(convertTime(statisticsDetails.get().getMin()));
                            record.add(convertTime(statisticsDetails.get().getMax()));
                        } else {
                            // Three empty cells keep later columns aligned with the header when a
                            // method has no statistics for this component.
                            record.add("");
                            record.add("");
                            record.add("");
                        }
                    });

                    print(csvPrinter, record);
                });
            }
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace.
            logger.warn("Error during performance csv file generation {}", e.getMessage());
        }
    }

    /**
     * Divides nanoseconds by one million and keeps two decimals: 2345678 ns becomes "2.35".
     */
    private static String convertTime(double nanoTime) {
        return String.format("%.2f", nanoTime / 1000000);
    }

    /**
     * Wraps IOException unchecked so it can leave the forEach lambda; the outer catch in
     * writeStatistics then logs it and no further rows are written.
     */
    private static void print(CSVPrinter csvPrinter, List<String> record) {
        try {
            csvPrinter.printRecord(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Produces ten names: COMPONENT_NAME, then _AVERAGE, _MIN and _MAX for each of the three
     * methods, such as FE_EXTRACT_MIN.
     */
    private static String[] createHeaders() {
        List<String> headers = new ArrayList<>();
        headers.add("COMPONENT_NAME");

        logMethods.forEach(method -> {
            headers.add(method.name() + "_AVERAGE");
            headers.add(method.name() + "_MIN");
            headers.add(method.name() + "_MAX");
        });
        return headers.toArray(new String[0]);
    }

}
