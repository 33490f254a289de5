/*
 * Turns per-iteration precision, recall and F1 values of several experiments into summary
 * statistics and CSV reports. Subclasses supply, for each experiment folder under an input path, a
 * name and a list of iteration results, either for the whole classification or for one IE label
 * code. The calculate...AndSave methods list the experiment folders, write each experiment's
 * iterations to its own CSV, reduce them to means and percentile confidence bounds, pair these
 * with the experiment's description text, and append one row per experiment to a final statistics
 * CSV. Protected helpers let subclasses build the iteration list by reshuffling element-level
 * counts and scoring a fixed-size sample each time.
 */
package com.dorsadex.vds.nlp.statistics.sensitivity;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.util.ElementStatistics;
import com.dorsadex.nlp.uima.util.calc.ConfusionMatrixUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSensitivityStatisticsCalculator<T> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Column order must match the argument order of printRecord in saveSensitivityFinalStatistics.
     */
    private static final String[] TOTAL_SENSITIVE_MODEL_HEADERS = {
            "EXPERIMENT", "DESCRIPTION", "MEAN_PRECISION", "MEAN_RECALL", "MEAN_F1", "PRECISION_CI_LOWER_BOUND",
            "PRECISION_CI_UPPER_BOUND", "RECALL_CI_LOWER_BOUND", "RECALL_CI_UPPER_BOUND", "F1_CI_LOWER_BOUND", "F1_CI_UPPER_BOUND"
    };

    /**
     * Output is written under this folder, and getExperimentsPaths skips it so earlier output is
     * never read as an experiment.
     */
    public static final String BOOTSTRAPPING_FOLDER_NAME = "bootstrapping";
    public static final String EXPERIMENT_DESCRIPTION_FILE_NAME = "description.txt";
    public static final String FINAL_STATISTICS_FILE_NAME = "final-statistics.csv";
    protected static final String CSV_EXTENSION = ".csv";
    /**
     * EXPERIMENT holds ExperimentStatistics.experiment, which getIterationsExperimentStatistics
     * sets to the 1-based iteration number.
     */
    protected static final String[] BOOTSTRAPPING_STATISTICS_HEADERS = {"EXPERIMENT", "PRECISION", "RECALL", "F1"};

    /**
     * Stays null when the no-argument constructor is used.
     */
    protected Long seed;

    /**
     * Returns one entry per iteration for the experiment folder; the list feeds both the
     * per-experiment CSV and the mean and percentile reduction.
     */
    protected abstract List<ExperimentStatistics> getClassificationExperimentStatistics(Path inputPath, T data);

    /**
     * Used as the per-experiment CSV file stem and as the EXPERIMENT column of the final CSV, so
     * two experiments with the same name would write to the same CSV and the later one would
     * replace the earlier.
     */
    protected abstract String getExperimentName(Path inputPath);

    /**
     * Same role as the classification variant but limited to one label code; called once per label
     * code for each experiment.
     */
    protected abstract List<ExperimentStatistics> getIeExperimentStatistics(
            Path experimentPath, T data, String labelCode
    );

    protected BaseSensitivityStatisticsCalculator() {
        this.seed = null;
    }

    protected BaseSensitivityStatisticsCalculator(Long seed) {
        this.seed = seed;
    }

    /**
     * Keeps only the immediate subdirectories of inputPath other than the bootstrapping folder;
     * plain files are ignored. Files.list gives no guaranteed order, so rows in the final CSV
     * follow whatever order the file system returns, and try-with-resources closes the directory
     * stream.
     */
    public static List<Path> getExperimentsPaths(Path inputPath) throws IOException {
        Path bootstrappingFolder = inputPath.resolve(BOOTSTRAPPING_FOLDER_NAME);
        try (Stream<Path> stream = Files.list(inputPath)) {
            return stream
                    .filter(p -> p.toFile().isDirectory() && !p.equals(bootstrappingFolder))
                    .collect(Collectors.toList());
        }
    }

    public void calculateClassificationAndSave(
            Path inputPath,
            T data,
            double confidenceLevel
    ) throws IOException {
        // Listing happens before the output folder is created, but the filter excludes that folder
        // either way, so a rerun sees the same experiments.
        List<Path> experiments = getExperimentsPaths(inputPath);
        List<FinalSensitivityStatisticsRecord> records = new ArrayList<>();
        Path outputFolder = inputPath.resolve(BOOTSTRAPPING_FOLDER_NAME);
        // forceMkdir creates missing parents and accepts an existing folder, so repeated runs
        // reuse it.
        FileUtils.forceMkdir(outputFolder.toFile());
        for (Path experimentPath : experiments) {
            String experimentName = getExperimentName(experimentPath);
            List<ExperimentStatistics> experimentStatistics = getClassificationExperimentStatistics(experimentPath, data);
            // Replaces any earlier CSV of the same experiment, for example bootstrapping/expA.csv.
            saveExperimentsStatistics(outputFolder.resolve(experimentName + CSV_EXTENSION), experimentStatistics);
            ModelSensitivityStatistics modelSensitivityStatistics = calculateFinalBootstrappingStatistics(
                    experimentStatistics, confidenceLevel
            );

            String experimentDescription = getFinalReportDescription(experimentPath);
            records.add(new FinalSensitivityStatisticsRecord(experimentName, experimentDescription, modelSensitivityStatistics));
        }
        // Final rows are written in one call after every experiment is done, so an exception in
        // any experiment leaves the final CSV unchanged, while per-experiment CSVs already written
        // stay on disk.
        saveSensitivityFinalStatistics(outputFolder, records);
    }

    public void calculateIeAndSave(
            Path inputPath,
            T data,
            double confidenceLevel,
            List<String> labelCodes
    ) throws IOException {
        // Listed once and reused for every label code, so each label is scored over the same set
        // of experiments.
        List<Path> experiments = getExperimentsPaths(inputPath);
        for (String labelCode : labelCodes) {
            List<FinalSensitivityStatisticsRecord> records = new ArrayList<>();
            // Each label code gets its own folder and fresh record list, for example
            // bootstrapping/LOC for label LOC, holding that label's per-experiment CSVs and its
            // own final-statistics.csv.
            Path outputFolder = inputPath.resolve(BOOTSTRAPPING_FOLDER_NAME).resolve(labelCode);
            FileUtils.forceMkdir(outputFolder.toFile());
            for (Path experimentPath : experiments) {
                String experimentName = getExperimentName(experimentPath);
                List<ExperimentStatistics> experimentStatistics = getIeExperimentStatistics(
                        experimentPath, data, labelCode
                );
                saveExperimentsStatistics(outputFolder.resolve(experimentName + CSV_EXTENSION), experimentStatistics);
                ModelSensitivityStatistics modelSensitivityStatistics = calculateFinalBootstrappingStatistics(
                        experimentStatistics, confidenceLevel
                );

                String experimentDescription = getFinalReportDescription(experimentPath);
                records.add(new FinalSensitivityStatisticsRecord(experimentName, experimentDescription, modelSensitivityStatistics));
            }
            saveSensitivityFinalStatistics(outputFolder, records);
        }
    }


    public static void saveSensitivityFinalStatistics(
            Path outputPath,
            List<FinalSensitivityStatisticsRecord> totalSensitivityModels
    ) {
        Path outputFile = outputPath.resolve(FINAL_STATISTICS_FILE_NAME);
        // Checked before the writer opens the file, because CREATE would make it exist and the
        // header would then never be written on the first run.
        boolean isExistOutputCsvFile = outputFile.toFile().exists();

        // APPEND adds rows below those of earlier calls instead of replacing them, and the header
        // is skipped whenever the file was already there.
        try (CSVPrinter printer = new CSVPrinter(
                Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                CSVFormat.RFC4180
                        .withHeader(TOTAL_SENSITIVE_MODEL_HEADERS)
                        .withSkipHeaderRecord(isExistOutputCsvFile))) {
            for (FinalSensitivityStatisticsRecord record : totalSensitivityModels) {
                String experimentName = record.getExperimentName();
                String description = record.getDescription();
                ModelSensitivityStatistics sensitivityStatistics = record.getModelSensitivityStatistics();
                printer.printRecord(
                        experimentName,
                        description,
                        sensitivityStatistics.getMeanPrecision(),
                        sensitivityStatistics.getMeanRecall(),
                        sensitivityStatistics.getMeanF1(),
                        sensitivityStatistics.getConfidenceIntervalPrecisionLowBound(),
                        sensitivityStatistics.getConfidenceIntervalPrecisionUpperBound(),
                        sensitivityStatistics.getConfidenceIntervalRecallLowBound(),
                        sensitivityStatistics.getConfidenceIntervalRecallUpperBound(),
                        sensitivityStatistics.getConfidenceIntervalF1LowBound(),
                        sensitivityStatistics.getConfidenceIntervalF1UpperBound()
                );
            }

        } catch (IOException e) {
            // The IOException is wrapped, so callers see an unchecked SdkException naming the
            // target folder.
            throw new SdkException("Sensitivity final statistics cannot be saved in file: " + outputPath, e);
        }

    }

    public ModelSensitivityStatistics calculateFinalBootstrappingStatistics(
            List<ExperimentStatistics> experimentStatistics,
            double confidenceLevel
    ) {
        double totalPrecision = 0d;
        double totalRecall = 0d;
        double totalF1 = 0d;
        // An empty list gives zero-length arrays, and the means below become 0/0, which is NaN in
        // double arithmetic.
        int experimentsNumber = experimentStatistics.size();
        double[] experimentsPrecision = new double[experimentsNumber];
        double[] experimentsRecall = new double[experimentsNumber];
        double[] experimentsF1 = new double[experimentsNumber];
        // A single index keeps the three arrays aligned, so position k in each holds the values of
        // the same iteration.
        int i = 0;
        for (ExperimentStatistics experiment : experimentStatistics) {
            totalPrecision += experiment.precision;
            totalRecall += experiment.recall;
            totalF1 += experiment.f1;
            experimentsPrecision[i] = experiment.precision;
            experimentsRecall[i] = experiment.recall;
            experimentsF1[i++] = experiment.f1;
        }

        // Example: precisions 0.8, 0.6 and 0.7 give a mean of 2.1 / 3 = 0.7.
        double meanPrecision = totalPrecision / experimentsNumber;
        double meanRecall = totalRecall / experimentsNumber;
        double meanF1 = totalF1 / experimentsNumber;

        // confidenceLevel must lie in [0, 1), because Percentile rejects quantiles outside
        // (0, 100]. Each tail holds half of 1 - confidenceLevel, so for 0.95 the upper bound is the
        // 97.5th percentile and the lower bound the 2.5th.
        Percentile percentile = new Percentile();
        double percentileUpperBound = 100 * (1 + confidenceLevel) / 2;
        double percentileLowerBound = 100 * (1 - confidenceLevel) / 2;
        // Bounds come from the spread of the iteration values themselves rather than from a
        // formula around the mean, so they need not be symmetric about it.
        double precisionConfidenceIntervalUpperBound = percentile.evaluate(experimentsPrecision, percentileUpperBound);
        double precisionConfidenceIntervalLowerBound = percentile.evaluate(experimentsPrecision, percentileLowerBound);
        double recallConfidenceIntervalUpperBound = percentile.evaluate(experimentsRecall, percentileUpperBound);
        double recallConfidenceIntervalLowerBound = percentile.evaluate(experimentsRecall, percentileLowerBound);
        double f1ConfidenceIntervalUpperBound = percentile.evaluate(experimentsF1, percentileUpperBound);
        double f1ConfidenceIntervalLowerBound = percentile.evaluate(experimentsF1, percentileLowerBound);

        // Each setter returns the same object, so the chain fills a single instance.
        return new ModelSensitivityStatistics()
                .setMeanPrecision(meanPrecision)
                .setMeanRecall(meanRecall)
                .setMeanF1(meanF1)
                .setConfidenceIntervalPrecisionUpperBound(precisionConfidenceIntervalUpperBound)
                .setConfidenceIntervalPrecisionLowBound(precisionConfidenceIntervalLowerBound)
                .setConfidenceIntervalRecallUpperBound(recallConfidenceIntervalUpperBound)
                .setConfidenceIntervalRecallLowBound(recallConfidenceIntervalLowerBound)
                .setConfidenceIntervalF1UpperBound(f1ConfidenceIntervalUpperBound)
                .setConfidenceIntervalF1LowBound(f1ConfidenceIntervalLowerBound);
    }

    /**
     * The whole description file is read as UTF-8 and used as is, trailing line breaks included,
     * in the DESCRIPTION column.
     */
    protected String getFinalReportDescription(Path experimentPath) {
        try {
            return FileUtils.readFileToString(
                    experimentPath.resolve(EXPERIMENT_DESCRIPTION_FILE_NAME).toFile(), StandardCharsets.UTF_8
            );
        } catch (IOException e) {
            // Reporting that the description is not available.
            logger.warn("Error reading experiment description file.", e);
            return "N/A";
        }
    }

    /**
     * Produces iterationNumber results from element-level counts: each iteration reorders the
     * whole list and scores its first experimentsNumber elements, so no element appears twice
     * within one sample.
     */
    protected List<ExperimentStatistics> getIterationsExperimentStatistics(
            List<ElementStatistics> elementStatistics,
            int iterationNumber,
            int experimentsNumber) {

        List<ExperimentStatistics> experiments = new ArrayList<>();

        // An empty input returns an empty list before any shuffle or subList call is made.
        if (elementStatistics.isEmpty()) {
            return new ArrayList<>();
        }

        // Iterations are numbered from 1, and the number serves both as the Random seed and as the
        // stored experiment id.
        for (int i = 1; i <= iterationNumber; i++) {
            // Reorders the caller's list in place, so its order has changed when this method
            // returns. Fixed seeds make the run repeatable: the same input in the same starting
            // order always yields the same samples.
            Collections.shuffle(elementStatistics, new Random(i));
            // subList needs experimentsNumber no larger than the list size, otherwise it throws
            // IndexOutOfBoundsException. Example: with 100 elements and experimentsNumber 30,
            // positions 0 to 29 of this iteration's order form the sample.
            List<ElementStatistics> samplePerExperiment = elementStatistics.subList(0, experimentsNumber);
            // subList is a view, so the sample must be scored before the next shuffle changes what
            // it shows.
            ExperimentStatistics results = calculateExperimentStatistics(samplePerExperiment, i);
            experiments.add(results);
        }
        return experiments;
    }

    /**
     * Counts are summed over the whole sample before dividing, so elements with more tp, fp or fn
     * weigh more than a plain average of per-element scores would let them.
     */
    protected ExperimentStatistics calculateExperimentStatistics(
            List<ElementStatistics> elementStatistics, int iteration) {
        int tp = 0;
        int fp = 0;
        int fn = 0;
        for (ElementStatistics element : elementStatistics) {
            tp += element.getTp();
            fp += element.getFp();
            fn += element.getFn();
        }
        double precision = ConfusionMatrixUtils.precision(tp, fp);
        double recall = ConfusionMatrixUtils.recall(tp, fn);
        // Harmonic mean of precision and recall, set to 0 when both are 0 to avoid dividing by
        // zero. Example: precision 0.8 and recall 0.5 give 2 * 0.4 / 1.3, about 0.615.
        double f1 = precision + recall != 0
                ? 2 * (precision * recall) / (precision + recall)
                : 0d;
        return new ExperimentStatistics(precision, recall, f1, iteration);
    }

    protected void saveExperimentsStatistics(Path experimentsStatisticsPath, List<ExperimentStatistics> experimentStatistics) {
        // Unlike the final CSV, this file is created or truncated on each call and always begins
        // with the header.
        try (CSVPrinter pr = new CSVPrinter(Files.newBufferedWriter(experimentsStatisticsPath, StandardCharsets.UTF_8), CSVFormat.RFC4180.withHeader(BOOTSTRAPPING_STATISTICS_HEADERS))) {
            for (ExperimentStatistics stats : experimentStatistics) {
                // Argument order matches BOOTSTRAPPING_STATISTICS_HEADERS.
                pr.printRecord(stats.experiment, stats.precision, stats.recall, stats.f1);
            }
        } catch (IOException e) {
            throw new SdkException("Sensitivity final statistics cannot be saved in file: " + experimentsStatisticsPath, e);
        }
    }

    /**
     * Immutable row of the final CSV: the experiment name, its description text and its summary
     * statistics.
     */
    public static final class FinalSensitivityStatisticsRecord {
        private final String experimentName;
        private final String description;
        private final ModelSensitivityStatistics modelSensitivityStatistics;

        public FinalSensitivityStatisticsRecord(String experimentName, String description, ModelSensitivityStatistics modelSensitivityStatistics) {
            this.experimentName = experimentName;
            this.description = description;
            this.modelSensitivityStatistics = modelSensitivityStatistics;
        }

        public final String getExperimentName() {
            return experimentName;
        }

        public final String getDescription() {
            return description;
        }

        public final ModelSensitivityStatistics getModelSensitivityStatistics() {
            return modelSensitivityStatistics;
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("experimentName", experimentName)
                    .add("description", description)
                    .add("modelSensitivityStatistics", modelSensitivityStatistics)
                    .toString();
        }
    }

    /**
     * Results of one iteration; the outer class reads the fields directly, and experiment is the
     * id written to the EXPERIMENT column.
     */
    public static class ExperimentStatistics {
        protected final double precision;
        protected final double recall;
        protected final double f1;
        protected final int experiment;

        public ExperimentStatistics(double precision, double recall, double f1, int experiment) {
            this.precision = precision;
            this.recall = recall;
            this.f1 = f1;
            this.experiment = experiment;
        }
    }

    /**
     * Mutable holder of the means and percentile bounds read by saveSensitivityFinalStatistics;
     * any field not set keeps the default 0.0.
     */
    public static final class ModelSensitivityStatistics {
        private double meanPrecision;
        private double meanRecall;
        private double meanF1;
        private double confidenceIntervalPrecisionUpperBound;
        private double confidenceIntervalPrecisionLowBound;
        private double confidenceIntervalRecallUpperBound;
        private double confidenceIntervalRecallLowBound;
        private double confidenceIntervalF1UpperBound;
        private double confidenceIntervalF1LowBound;

        public final ModelSensitivityStatistics setMeanPrecision(double meanPrecision) {
            this.meanPrecision = meanPrecision;
            return this;
        }

        public final ModelSensitivityStatistics setMeanRecall(double meanRecall) {
            this.meanRecall = meanRecall;
            return this;
        }

        public final ModelSensitivityStatistics setMeanF1(double meanF1) {
            this.meanF1 = meanF1;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalF1UpperBound(double confidenceIntervalF1UpperBound) {
            this.confidenceIntervalF1UpperBound = confidenceIntervalF1UpperBound;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalF1LowBound(double confidenceIntervalF1LowBound) {
            this.confidenceIntervalF1LowBound = confidenceIntervalF1LowBound;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalPrecisionUpperBound(double confidenceIntervalPrecisionUpperBound) {
            this.confidenceIntervalPrecisionUpperBound = confidenceIntervalPrecisionUpperBound;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalPrecisionLowBound(double confidenceIntervalPrecisionLowBound) {
            this.confidenceIntervalPrecisionLowBound = confidenceIntervalPrecisionLowBound;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalRecallUpperBound(double confidenceIntervalRecallUpperBound) {
            this.confidenceIntervalRecallUpperBound = confidenceIntervalRecallUpperBound;
            return this;
        }

        public final ModelSensitivityStatistics setConfidenceIntervalRecallLowBound(double confidenceIntervalRecallLowBound) {
            this.confidenceIntervalRecallLowBound = confidenceIntervalRecallLowBound;
            return this;
        }

        public final double getMeanPrecision() {
            return meanPrecision;
        }

        public final double getMeanRecall() {
            return meanRecall;
        }

        public final double getMeanF1() {
            return meanF1;
        }

        public final double getConfidenceIntervalPrecisionUpperBound() {
            return confidenceIntervalPrecisionUpperBound;
        }

        public final double getConfidenceIntervalPrecisionLowBound() {
            return confidenceIntervalPrecisionLowBound;
        }

        public final double getConfidenceIntervalRecallUpperBound() {
            return confidenceIntervalRecallUpperBound;
        }

        public final double getConfidenceIntervalRecallLowBound() {
            return confidenceIntervalRecallLowBound;
        }

        public final double getConfidenceIntervalF1UpperBound() {
            return confidenceIntervalF1UpperBound;
        }

        public final double getConfidenceIntervalF1LowBound() {
            return confidenceIntervalF1LowBound;
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("meanPrecision", meanPrecision)
                    .add("meanRecall", meanRecall)
                    .add("meanF1", meanF1)
                    .add("confidenceIntervalPrecisionUpperBound", confidenceIntervalPrecisionUpperBound)
                    .add("confidenceIntervalPrecisionLowBound", confidenceIntervalPrecisionLowBound)
                    .add("confidenceIntervalRecallUpperBound", confidenceIntervalRecallUpperBound)
                    .add("confidenceIntervalRecallLowBound", confidenceIntervalRecallLowBound)
                    .add("confidenceIntervalF1UpperBound", confidenceIntervalF1UpperBound)
                    .add("confidenceIntervalF1LowBound", confidenceIntervalF1LowBound)
                    .toString();
        }
    }
}
