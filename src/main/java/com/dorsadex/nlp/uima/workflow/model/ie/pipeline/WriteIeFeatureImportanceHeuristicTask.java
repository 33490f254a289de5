/*
 * Ranks the features seen in training feature files by how often they occur on non-"O" outcomes
 * and writes the top ones to a CSV file. execute() first gathers per-feature true and false
 * positive counts across every listed feature file, then computes each score, sorts by score, cuts
 * the list to the configured count, and attaches the extractor name from the feature mapper.
 * init() must run first, because execute() needs the mapper that init() loads from the mapper
 * folder. Features are keyed by the hash of their name, both when counting and when looking up the
 * extractor.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class WriteIeFeatureImportanceHeuristicTask extends BaseTask {

    private static final String PARAM_FE_INPUT_PATH = "feInputPath";
    private static final String PARAM_FEATURE_MAPPER_FOLDER = "feMapperFolder";
    private static final String PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE = "featureImportanceOutputFile";
    private static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feImportanceCount";
    private static final String[] FEATURE_IMPORTANCE_HEADER = {"FEATURE_NAME", "FEATURE_EXTRACTOR", "TP", "FP", "SCORE"};
    /**
     * Used when no count parameter is given; a zero or negative count means no limit instead.
     */
    private static final int TOP_FEATURES_COUNT = 50;

    @Parameter(PARAM_FE_INPUT_PATH)
    private String featuresInputPath;
    @Parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE)
    private String featureImportanceOutputFile;
    @Parameter(PARAM_FEATURE_MAPPER_FOLDER)
    private String featureMapperFolder;
    @Parameter(PARAM_FEATURE_IMPORTANCE_COUNT)
    private Integer featureImportanceCount;

    private AutoMlFeatureMapper autoMlFeatureMapper;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The mapper is built and loaded once here and read for every ranked feature in execute().
        this.autoMlFeatureMapper = new AutoMlFeatureMapper(featureMapperFolder);
        autoMlFeatureMapper.load();
    }

    public void execute() {
        try {
            Collection<FeatureStatistics> allFeaturesStatistics = calculateFeatureStatistics();
            Integer importanceCount = getFeatureImportanceCount();
            // peek computes each score before sorting, because the comparator reads the score
            // field. Negating Double.compare sorts from highest score to lowest.
            List<FeatureStatistics> topFeatures = allFeaturesStatistics.stream()
                    .peek(FeatureStatistics::computeScore)
                    .sorted((a, b) -> -Double.compare(a.score, b.score))
                    .limit(importanceCount)
                    .map(statistics -> statistics.featureExtractor(
                            autoMlFeatureMapper.get(FeatureExtractorHashUtils.generateHash(statistics.featureName))
                    ))
                    .collect(Collectors.toList());

            printTopFeaturesStatistics(topFeatures);
        } catch (IOException e) {
            // An IOException from reading or writing surfaces as an SdkException.
            throw new SdkException("Feature Importance Statistics cannot be calculated");
        }
    }

    private Collection<FeatureStatistics> calculateFeatureStatistics() throws IOException {
        Map<Long, FeatureStatistics> featureStatistics = new HashMap<>();

        // randomSeed is optional and passes as null when absent; it is handed to the file listing
        // together with the input path.
        final Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        final List<Path> featureFiles = AutoMlFileUtils.listFiles(Paths.get(featuresInputPath), seed).collect(Collectors.toList());

        for (Path featureFilePath : featureFiles) {
            // Each attempt counts into a fresh per-file map and merges into the shared map only
            // after the whole file is read. A failed, retried attempt therefore leaves no partial
            // counts behind.
            RetryUtils.getDefaultRetryTemplate().execute(context -> {
                final Map<Long, FeatureStatistics> fileStatistics = new HashMap<>();
                try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {
                    bufferedReader.lines().forEach(line -> {
                        // Each line of a feature file is one JSON instance carrying an outcome and
                        // a list of features.
                        UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                        TargetAnnotationType annotationType = getTargetAnnotationType(instance.getOutcome());

                        instance.getFeatures().forEach(feature -> {
                            final long featureHash = FeatureExtractorHashUtils.generateHash(feature.getName());
                            // A feature name listed twice in one instance is counted twice,
                            // because every list entry calls increment.
                            FeatureStatistics featureStats = fileStatistics.computeIfAbsent(featureHash,
                                    hash -> new FeatureStatistics().featureName(feature.getName()));
                            featureStats.increment(annotationType);
                        });
                    });
                    fileStatistics.forEach((hash, stats) -> featureStatistics.merge(hash, stats,
                            (existing, added) -> existing.tp(existing.tp + added.tp).fp(existing.fp + added.fp)));
                    return true;
                } catch (Exception e) {
                    throw new SdkException(e);
                }
            });
        }

        return featureStatistics.values();
    }

    private void printTopFeaturesStatistics(List<FeatureStatistics> featureStatistics) throws IOException {
        // CREATE with TRUNCATE_EXISTING overwrites any earlier output. The header row is written
        // once, then one row per feature in ranked order.
        try (CSVPrinter printer = new CSVPrinter(
                Files.newBufferedWriter(Paths.get(featureImportanceOutputFile), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER));
        ) {
            for (FeatureStatistics statistics : featureStatistics) {
                // Rounded to two decimals half-up for output only. A score of 2/3 prints as 0.67.
                final BigDecimal score = BigDecimal.valueOf(statistics.score).setScale(2, RoundingMode.HALF_UP);
                printer.printRecord(
                        statistics.featureName,
                        statistics.featureExtractor,
                        statistics.tp,
                        statistics.fp,
                        score);
            }
        }
    }


    private TargetAnnotationType getTargetAnnotationType(String outcome) {
        // Only the outcome "O" counts as outside; every other outcome, including null, counts as
        // gold.
        return "O".equals(outcome) ? TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
    }

    private Integer getFeatureImportanceCount() {
        if (featureImportanceCount == null) {
            return TOP_FEATURES_COUNT;
        }
        // For example, null gives 50, 10 gives 10, and 0 or -5 gives Integer.MAX_VALUE, which
        // keeps every feature.
        return featureImportanceCount > 0 ? featureImportanceCount : Integer.MAX_VALUE;
    }

    /**
     * Mutable per-feature accumulator. tp and fp grow through increment or merge, and score stays
     * 0 until computeScore is called.
     */
    private static class FeatureStatistics {
        private String featureExtractor;
        private String featureName;
        private int tp;
        private int fp;
        private double score;

        public void increment(TargetAnnotationType targetAnnotationType) {
            if (TargetAnnotationType.GOLD == targetAnnotationType) {
                tp++;
            } else {
                fp++;
            }
        }

        public void computeScore() {
            // Precision of the feature. For example, tp 3 and fp 1 give 0.75, and zero occurrences
            // give 0.0 instead of dividing by zero.
            score = tp + fp == 0 ? 0.0 : (double) tp / (tp + fp);
        }

        public String getFeatureExtractor() {
            return featureExtractor;
        }

        public FeatureStatistics featureExtractor(String featureExtractor) {
            this.featureExtractor = featureExtractor;
            return this;
        }

        public String getFeatureName() {
            return featureName;
        }

        public FeatureStatistics featureName(String featureName) {
            this.featureName = featureName;
            return this;
        }

        public int getTp() {
            return tp;
        }

        public FeatureStatistics tp(int tp) {
            this.tp = tp;
            return this;
        }

        public int getFp() {
            return fp;
        }

        public FeatureStatistics fp(int fp) {
            this.fp = fp;
            return this;
        }

        public double getScore() {
            return score;
        }

        public FeatureStatistics score(double score) {
            this.score = score;
            return this;
        }
    }

    public static class Descriptor extends TaskDescriptor<WriteIeFeatureImportanceHeuristicTask> {

        public Descriptor() {
            super(WriteIeFeatureImportanceHeuristicTask.class);
        }

        public Descriptor featuresInputPath(String featuresInputPath) {
            return (Descriptor) parameter(PARAM_FE_INPUT_PATH, featuresInputPath);
        }

        public Descriptor featureImportanceOutputFile(String featureImportanceOutputFile) {
            return (Descriptor) parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE, featureImportanceOutputFile);
        }

        public Descriptor featureMapperFolder(String featureMapperFolder) {
            return (Descriptor) parameter(PARAM_FEATURE_MAPPER_FOLDER, featureMapperFolder);
        }

        public Descriptor featureImportanceCount(Integer featureImportanceCount) {
            return (Descriptor) parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }
    }
}
