/*
 * Turns the per-row gold-versus-extracted CSV results of a dataset sensitivity experiment into
 * bootstrap statistics. Both public statistics methods resolve a fixed CSV path under the
 * experiment folder's training directory. They read each row's RESULT column into an
 * ElementStatistics of 0/1 counts, then pass that list with the configured ratio and iteration
 * count to the inherited getIterationsExperimentStatistics. The IE path keeps only rows whose
 * FIELD_NAME equals the requested field code. Read failures are logged rather than thrown, and the
 * rows collected so far are returned; that list is empty if the file cannot be opened.
 */
package com.dorsadex.vds.nlp.statistics.sensitivity;

import com.dorsadex.nlp.uima.util.ElementStatistics;
import com.dorsadex.vds.sdk.run.config.DatasetSensitivityConfiguration;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetSensitivityStatisticsCalculator extends BaseSensitivityStatisticsCalculator<DatasetSensitivityConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String OUTPUT_FOLDER_NAME = "output";
    private static final String STATISTICS_FOLDER_NAME = "statistics";
    private static final String CLASSIFICATION_STATISTIC_FILE_NAME = "label-gold-vs-extracted.csv";
    private static final String RESULT_COLUMN_NAME = "RESULT";
    private static final String TP = "TP";
    private static final String FP = "FP";
    private static final String FN = "FN";
    protected static final String VALUE_BASED_FOLDER = "value_based";
    private static final String FIELD_NAME_COLUMN_NAME = "FIELD_NAME";
    private static final String IE_STATISTIC_FILE_NAME = "gold-vs-extracted.csv";
    /**
     * Relative to <experiment>/training this is
     * output/statistics/final/value_based/gold-vs-extracted.csv; the classification file sits
     * directly in final/, without value_based.
     */
    private static final Path IE_STATISTIC_OUTPUT_FILE_NAME = Paths.get(OUTPUT_FOLDER_NAME).resolve(STATISTICS_FOLDER_NAME).resolve("final/").resolve(VALUE_BASED_FOLDER).resolve(IE_STATISTIC_FILE_NAME);
    private static final Path CLASSIFICATION_STATISTIC_OUTPUT_FILE_NAME = Paths.get(OUTPUT_FOLDER_NAME).resolve(STATISTICS_FOLDER_NAME).resolve("final/").resolve(CLASSIFICATION_STATISTIC_FILE_NAME);

    @Override
    public String getExperimentName(Path sensitivityExperimentStatisticsFolder) {
        // The name is the last element of the experiment folder path, e.g. a folder .../runs/exp-7
        // gives exp-7.
        return sensitivityExperimentStatisticsFolder.getFileName().toString();
    }

    @Override
    public List<ExperimentStatistics> getClassificationExperimentStatistics(Path sensitivityExperimentStatisticsFolder, DatasetSensitivityConfiguration configuration) {
        Path classificationStatisticsFile = sensitivityExperimentStatisticsFolder.resolve("training").resolve(CLASSIFICATION_STATISTIC_OUTPUT_FILE_NAME);
        List<ElementStatistics> fieldStatistics = readElementStatistics(classificationStatisticsFile);
        return computeBootstrapStatistics(fieldStatistics, configuration);
    }

    @Override
    public List<ExperimentStatistics> getIeExperimentStatistics(Path sensitivityExperimentStatisticsFolder, DatasetSensitivityConfiguration configuration, String fieldCode) {
        Path ieStatisticsFile = sensitivityExperimentStatisticsFolder.resolve("training").resolve(IE_STATISTIC_OUTPUT_FILE_NAME);
        List<ElementStatistics> fieldStatistics = readElementStatisticsForField(ieStatisticsFile, fieldCode);
        return computeBootstrapStatistics(fieldStatistics, configuration);
    }

    private List<ElementStatistics> readElementStatistics(Path statisticsFilePath) {
        List<ElementStatistics> elementStatistics = new ArrayList<>();
        // All records are loaded at once by getRecords, and the header line supplies the column
        // names used by record.get. A column missing from the header makes Commons CSV throw an
        // unchecked exception, which the IOException handler below does not catch.
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(statisticsFilePath, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            parser.getRecords().forEach(record -> elementStatistics.add(toElementStatistics(record.get(RESULT_COLUMN_NAME))));
        } catch (IOException e) {
            // A missing or unreadable file is only logged, so the caller bootstraps over an empty
            // or partial list.
            logger.warn(String.format("Error reading file %s.", statisticsFilePath), e);
        }
        return elementStatistics;
    }

    private List<ElementStatistics> readElementStatisticsForField(Path statisticsFilePath, String fieldCode) {
        List<ElementStatistics> elementStatistics = new ArrayList<>();
        try (CSVParser parser = new CSVParser(Files.newBufferedReader(statisticsFilePath, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())) {
            parser.getRecords().forEach(record -> {
                // The comparison is exact and case-sensitive, and rows for other fields are
                // skipped.
                if (record.get(FIELD_NAME_COLUMN_NAME).equals(fieldCode)) {
                    elementStatistics.add(toElementStatistics(record.get(RESULT_COLUMN_NAME)));
                }
            });
        } catch (IOException e) {
            logger.warn(String.format("Error reading file %s.", statisticsFilePath), e);
        }
        return elementStatistics;
    }

    /**
     * Each flag is set by substring containment, so one RESULT cell can set several flags: a cell
     * containing both FP and FN yields fp=1 and fn=1. A cell with none of the three yields all
     * zeros, and TN is never set here.
     */
    private static ElementStatistics toElementStatistics(String statisticString) {
        return new ElementStatistics()
                .setTp(statisticString.contains(TP) ? 1 : 0)
                .setFp(statisticString.contains(FP) ? 1 : 0)
                .setFn(statisticString.contains(FN) ? 1 : 0);
    }

    private List<ExperimentStatistics> computeBootstrapStatistics(List<ElementStatistics> fieldStatistics,
                                                                  DatasetSensitivityConfiguration configuration) {
        // The test set size is the truncated fraction of rows, with a minimum of 1: 37 rows at
        // ratio 0.2 give 7, and an empty list still gives 1.
        int testSetSize = Math.max(1, (int) (fieldStatistics.size() * configuration.getBootstrapTestSetRatio()));
        return getIterationsExperimentStatistics(fieldStatistics, configuration.getNumberOfBootstrapIteration(), testSetSize);
    }
}
