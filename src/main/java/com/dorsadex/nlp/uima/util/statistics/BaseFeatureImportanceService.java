/*
 * Defines an abstract base for services that collect statistics on extracted features, score them
 * and write the top-ranked ones to CSV files. Subclasses supply the collecting, scoring and
 * printing steps. The base holds the CSV header, the output folder, the number of top features and
 * one static instance shared through the class. The CSV helper takes its column names from
 * featureImportanceHeader, so a subclass sets that before printing.
 */
package com.dorsadex.nlp.uima.util.statistics;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public abstract class BaseFeatureImportanceService {

    public static final String OUTPUT_FOLDER = "top_features_statistic";

    /**
     * Static, so one value is shared by all subclasses; getGeneralInstance returns it, and it
     * stays null unless some code assigns it.
     */
    protected static BaseFeatureImportanceService instance;

    protected String[] featureImportanceHeader;

    protected static final int TOP_FEATURES_COUNT = 50;

    protected Path outputPath;

    protected Integer featureImportanceCount = TOP_FEATURES_COUNT;

    public abstract void printStatistics();

    public abstract void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featuresCommon,
            String outcome,
            String statisticName);

    public void addStatisticToFeatures(Map<FeatureExtractor<?>, Collection<Feature>> featuresCommon,
            String statisticName) {
        // Passes null as the outcome, so the subclass decides what an absent outcome means.
        addStatisticToFeatures(featuresCommon, null, statisticName);
    }

    public abstract void updateOutcome(String outcomeLabelValue, String statisticName, List<Feature> features);

    public abstract void computeScoreForStatistic();

    protected interface FeatureStatisticsRecord {
        List<String> getPrintRecord();
    }

    protected void printTopFeaturesStatisticsToCsv(List<? extends FeatureStatisticsRecord> topFeatures, String fileName)
            throws IOException {

        // CREATE plus TRUNCATE_EXISTING overwrites any existing file from the start; fileName is
        // used as given, not resolved against outputPath.
        try (CSVPrinter attributeFrequencyPrinter = new CSVPrinter(
                Files.newBufferedWriter(Paths.get(fileName),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                CSVFormat.DEFAULT.withHeader(featureImportanceHeader))) {
            for (FeatureStatisticsRecord featureStatisticsRecord : topFeatures) {
                attributeFrequencyPrinter.printRecord(featureStatisticsRecord.getPrintRecord());
            }
        }
    }

    public static BaseFeatureImportanceService getGeneralInstance() {
        return instance;
    }

    public void setFeatureImportanceCount(Integer featureImportanceCount) {
        // A null, zero or negative count resets to 50 instead of keeping the previous value.
        if (featureImportanceCount != null && featureImportanceCount > 0) {
            this.featureImportanceCount = featureImportanceCount;
        } else {
            this.featureImportanceCount = TOP_FEATURES_COUNT;
        }
    }

    public void setOutputPath(String outputFolder) {
        // For example, "out" becomes out/top_features_statistic; the folder is not created here.
        this.outputPath = Paths.get(outputFolder, OUTPUT_FOLDER);
    }
}
