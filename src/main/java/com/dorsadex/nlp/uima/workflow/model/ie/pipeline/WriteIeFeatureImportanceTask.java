/*
 * Writes a CSV of information-extraction features ranked by how often they occur on gold
 * instances. Every JSON instance line in the feature files under the input path is read. For each
 * feature hash, the code counts occurrences on instances with a gold outcome (tp) and on instances
 * with the outcome "O" (fp). Each feature is scored as tp divided by tp plus fp, and the
 * highest-scoring ones are kept, up to the configured count or 50 by default. The extractor for
 * each kept feature comes from the feature mapper loaded in init, which must therefore run before
 * execute.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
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

public class WriteIeFeatureImportanceTask extends BaseTask {

    private static final String PARAM_FE_INPUT_PATH = "feInputPath";
    private static final String PARAM_FEATURE_MAPPER_FOLDER = "feMapperFolder";
    private static final String PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE = "featureImportanceOutputFile";
    private static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feImportanceCount";
    private static final String[] FEATURE_IMPORTANCE_HEADER = {"FEATURE_NAME", "FEATURE_EXTRACTOR", "TP", "FP", "SCORE"};
    private static final int TOP_FEATURES_COUNT = 50;

    @Parameter(PARAM_FE_INPUT_PATH)
    private String featuresInputPath;

    @Parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE)
    private String featureImportanceOutputFile;

    @Parameter(PARAM_FEATURE_MAPPER_FOLDER)
    private String featureMapperFolder;

    @Parameter(PARAM_FEATURE_IMPORTANCE_COUNT)
    private Integer featureImportanceCount;

    /**
     * Loaded in init from the mapper folder; used in execute to find the extractor for each kept
     * feature hash.
     */
    private AutoMlFeatureMapper autoMlFeatureMapper;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        autoMlFeatureMapper = new AutoMlFeatureMapper(featureMapperFolder);
        // Loading has to finish here, before execute calls get on the mapper.
        autoMlFeatureMapper.load();
    }

    @Override
    public void execute() {
        try {
            Collection<FeatureStatistics> allFeaturesStatistics = calculateFeatureStatistics();
            // peek sets each score as elements flow in. Because sorted buffers every element
            // before comparing, all scores exist before the sort reads them.
            List<FeatureStatistics> topFeatures = allFeaturesStatistics.stream()
                    .peek(FeatureStatistics::computeScore)
                    .sorted((a, b) -> -Double.compare(a.score, b.score))
                    .limit(featureImportanceCount == null ? TOP_FEATURES_COUNT : featureImportanceCount)
                    .map(it -> it.featureExtractor(autoMlFeatureMapper.get(FeatureExtractorHashUtils.generateHash(it.featureName))))

                    .collect(Collectors.toList());

            printTopFeaturesStatistics(topFeatures);
        } catch (IOException e) {
            // Only IOExceptions from reading the feature files or writing the CSV are converted
            // here; the cause is not attached.
            throw new SdkException("Feature Importance Statistics cannot be calculated");
        }
    }

    /**
     * Example: a feature present on three instances with a gold outcome and one with outcome "O"
     * ends with tp 3 and fp 1, which later gives a score of 0.75. A feature listed twice in one
     * instance is counted twice.
     */
    private Collection<FeatureStatistics> calculateFeatureStatistics() throws IOException {
        Map<Long, FeatureStatistics> featureStatistics = new HashMap<>();
        List<Path> featureFiles = AutoMlFileUtils.listFiles(Paths.get(featuresInputPath)).collect(Collectors.toList());
        for (Path featureFilePath : featureFiles) {
            try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {

                bufferedReader.lines().forEach(line -> {
                    UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                    TargetAnnotationType annotationType = getTargetAnnotationType(instance.getOutcome());
                    instance.getFeatures().forEach(it -> {
                        long featureHash = FeatureExtractorHashUtils.generateHash(it.getName());
                        // Entries are keyed by hash, and the name is taken from the first
                        // occurrence. Distinct names that share a hash are merged into one entry.
                        FeatureStatistics featureStats = featureStatistics.computeIfAbsent(featureHash,
                                k -> new FeatureStatistics()
                                        .featureName(it.getName()));
                        featureStats.increment(annotationType);
                    });
                });
            }
        }
        return featureStatistics.values();
    }

    private void printTopFeaturesStatistics(List<FeatureStatistics> featureStatistics) throws IOException {
        // The file is opened with CREATE and TRUNCATE_EXISTING, so a missing file is created and an
        // existing one is emptied before it is written from the start.
        try (CSVPrinter printer = new CSVPrinter(
                Files.newBufferedWriter(Paths.get(featureImportanceOutputFile), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
                CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER)
        )) {
            for (FeatureStatistics statistics : featureStatistics) {
                // Rounds half up to two decimals. For example, 2/3 is written as 0.67.
                BigDecimal score = BigDecimal.valueOf(statistics.score).setScale(2, RoundingMode.HALF_UP);
                printer.printRecord(statistics.featureName, statistics.featureExtractor,
                        statistics.tp, statistics.fp, score);
            }
        }
    }

    /**
     * Only the exact string "O" counts as outside. Any other outcome, including null, counts as
     * gold.
     */
    private TargetAnnotationType getTargetAnnotationType(String outcome) {
        return "O".equals(outcome) ? TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
    }

    public static class Descriptor extends TaskDescriptor<WriteIeFeatureImportanceTask> {

        public Descriptor() {
            super(WriteIeFeatureImportanceTask.class);
        }

        public Descriptor featuresInputPath(String featuresInputPath) {
            return (Descriptor) this.parameter(PARAM_FE_INPUT_PATH, featuresInputPath);
        }

        public Descriptor featureImportanceOutputFile(String featureImportanceOutputFile) {
            return (Descriptor) this.parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE, featureImportanceOutputFile);
        }

        public Descriptor featureMapperFolder(String featureMapperFolder) {
            return (Descriptor) this.parameter(PARAM_FEATURE_MAPPER_FOLDER, featureMapperFolder);
        }

        public Descriptor featureImportanceCount(Integer featureImportanceCount) {
            return (Descriptor) this.parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }

    }

    /**
     * Mutable per-feature accumulator. Its score stays 0 until computeScore is called, and the
     * extractor stays null until it is set after the limit step.
     */
    private static class FeatureStatistics {
        private String featureExtractor;
        private String featureName;
        private int tp;
        private int fp;
        private double score;

        /**
         * Any type other than GOLD is counted as fp.
         */
        public void increment(TargetAnnotationType targetAnnotationType) {
            if (TargetAnnotationType.GOLD == targetAnnotationType) {
                tp++;
            } else {
                fp++;
            }
        }

        public void computeScore() {
            // Every entry built by calculateFeatureStatistics is incremented once on creation, so
            // the zero guard only matters for a fresh instance. The result always lies between 0
            // and 1.
            score = tp + fp == 0 ? 0d : (double) tp / (tp + fp);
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
}
