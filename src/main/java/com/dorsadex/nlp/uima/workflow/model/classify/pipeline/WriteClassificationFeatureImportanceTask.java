/*
 * Writes a CSV of the highest-ranked classification features. The fast-features folder is read
 * first, keeping only feature-extraction results whose hashes appear in the filtered-features
 * file. Those results are aggregated, and a max chi-square heuristic capped at the configured
 * count, 50 by default, selects the top results. Feature names are recovered by hashing every
 * feature name found in the feature files under the input path. Each selected feature is written
 * once per class the aggregator links it to. init has to run before execute because the heuristic
 * is built there from the count parameter.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.search.fe.reader.ClassificationFeResultsReader;
import com.dorsadex.automl.search.fe.reader.FeResultsReader;
import com.dorsadex.automl.search.heuristic.HeuristicResult;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeResult;
import com.dorsadex.automl.search.heuristic.classification.ClassificationFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.classification.ClassificationHeuristic;
import com.dorsadex.automl.search.heuristic.classification.MaxChiSquareFeSelectionHeuristic;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class WriteClassificationFeatureImportanceTask extends BaseTask {

    private static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";
    private static final String PARAM_FE_INPUT_PATH = "feInputPath";
    private static final String PARAM_FE_FAST_FEATURES_FOLDER = "feFastFeaturesFolder";
    private static final String PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE = "featureImportanceOutputFile";
    private static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feImportanceCount";
    private static final String[] FEATURE_IMPORTANCE_HEADER = {"FEATURE_NAME", "FEATURE_EXTRACTOR", "CLASS", "SCORE"};
    /**
     * Cap used when no feImportanceCount parameter is supplied.
     */
    private static final int TOP_FEATURES_COUNT = 50;

    @Parameter(PARAM_FE_INPUT_PATH)
    private String featuresInputPath;

    @Parameter(PARAM_FE_FAST_FEATURES_FOLDER)
    private String fastFeaturesFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    private String filteredFeaturesFile;

    @Parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE)
    private String featureImportanceOutputFile;

    @Parameter(PARAM_FEATURE_IMPORTANCE_COUNT)
    private Integer featureImportanceCount;

    /**
     * Created in init and reused by execute; it is null before init runs.
     */
    private ClassificationHeuristic classificationHeuristic;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // A missing count falls back to 50; a configured value of 10, for example, caps the
        // heuristic at 10 results.
        int limit = featureImportanceCount == null ? TOP_FEATURES_COUNT : featureImportanceCount;
        classificationHeuristic = new MaxChiSquareFeSelectionHeuristicWithLimit(limit);
    }

    @Override
    public void execute() {
        try {
            List<ClassificationFeResult> filteredResults = readFeResults();
            ClassificationFeatureResultsAggregator resultsAggregator = new ClassificationFeatureResultsAggregator();
            resultsAggregator.addAll(filteredResults);

            // This map is built from the raw feature files and does not depend on the filtered
            // results; it is used only to turn selected hashes back into readable names.
            Map<Long, String> featureHashToNameMapping = getFeatureHashToNameMapping();
            Map<Long, List<String>> featureToClassesMapping = resultsAggregator.getFeatureToClassesMapping();
            Collection<HeuristicResult> heuristicResults = getHeuristicResults(resultsAggregator);
            printTopFeaturesStatistics(heuristicResults, featureToClassesMapping, featureHashToNameMapping);
        } catch (IOException e) {
            throw new SdkException("Feature Importance cannot be calculated");
        }
    }

    private void printTopFeaturesStatistics(Collection<HeuristicResult> heuristicResults,
                                            Map<Long, List<String>> featureToClassesMapping,
                                            Map<Long, String> featureHashToNameMapping) throws IOException {
        // The file is opened with CREATE and TRUNCATE_EXISTING, so a missing file is created and an
        // existing one is emptied before writing.
        try (CSVPrinter printer = new CSVPrinter(
                Files.newBufferedWriter(Paths.get(featureImportanceOutputFile), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE),
                CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER)
        )) {
            for (HeuristicResult heuristicResult : heuristicResults) {

                // The name is null when no line in the feature files carries a name that hashes to
                // this value.
                String featureName = featureHashToNameMapping.get(heuristicResult.getFeatureHash());
                // Rounds half up to two decimals. For example, a score of 12.345 is written as
                // 12.35 and 3.14159 as 3.14.
                BigDecimal score = BigDecimal.valueOf(heuristicResult.getScore()).setScale(2, RoundingMode.HALF_UP);

                // Every selected hash needs an entry in the aggregator's mapping, since the loop
                // iterates over it directly. A feature linked to two classes produces two rows
                // with the same name, extractor and score.
                for (String clazz : featureToClassesMapping.get(heuristicResult.getFeatureHash())) {
                    printer.printRecord(featureName,
                            heuristicResult.getComponentId(),
                            clazz,
                            score);
                }
            }
        }
    }

    /**
     * The heuristic must be initialised with the aggregator before apply is called. Its result
     * limit comes from the subclass built in init.
     */
    private Collection<HeuristicResult> getHeuristicResults(ClassificationFeatureResultsAggregator resultsAggregator) {
        classificationHeuristic.init(resultsAggregator);
        return classificationHeuristic.apply();
    }

    /**
     * Every line of every feature file is parsed as a JSON instance. Each feature name is stored
     * under its hash, so a later line with the same name simply rewrites the same entry. If two
     * different names hash alike, the one read last wins.
     */
    private Map<Long, String> getFeatureHashToNameMapping() throws IOException {
        Map<Long, String> featureHashToFeatureName = new HashMap<>();

        List<Path> featureFiles = AutoMlFileUtils.listFiles(Paths.get(featuresInputPath)).collect(Collectors.toList());
        for (Path featureFilePath : featureFiles) {
            try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {

                bufferedReader.lines().forEach(line -> {
                    UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                    instance.getFeatures().forEach(it -> {
                        String featureName = it.getName();
                        long featureHash = FeatureExtractorHashUtils.generateHash(featureName);
                        featureHashToFeatureName.put(featureHash, featureName);
                    });
                });
            }
        }
        return featureHashToFeatureName;
    }


    /**
     * Files.list returns only the direct entries of the fast-features folder. Each entry is handed
     * to the reader, and the per-file result lists are flattened into one. The try-with-resources
     * closes the directory stream, and any failure, including a missing filter file, is rethrown
     * as an SdkException with its cause.
     */
    private List<ClassificationFeResult> readFeResults() {
        Path featuresDir = Paths.get(fastFeaturesFolder);
        try (Stream<Path> feFiles = Files.list(featuresDir)) {
            // The hashes are copied into a HashSet so that the reader's filter predicate gets
            // constant-time lookups.
            Set<Long> filteredFeatures = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
            FeResultsReader<ClassificationFeResult> feResultsReader =
                    new ClassificationFeResultsReader(filteredFeatures::contains);
            return feFiles.map(feResultsReader::readResults)
                    .flatMap(Collection::stream).collect(Collectors.toList());
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Only the result limit is overridden, so the configured count replaces the parent's own
     * limit.
     */
    private static class MaxChiSquareFeSelectionHeuristicWithLimit extends MaxChiSquareFeSelectionHeuristic {
        private final int limit;

        public MaxChiSquareFeSelectionHeuristicWithLimit(int limit) {
            this.limit = limit;
        }

        @Override
        protected int getHeuristicsResultsLimit() {
            return limit;
        }
    }

    public static class Descriptor extends TaskDescriptor<WriteClassificationFeatureImportanceTask> {

        public Descriptor() {
            super(WriteClassificationFeatureImportanceTask.class);
        }

        public Descriptor featuresInputPath(String featuresInputPath) {
            return (Descriptor) this.parameter(PARAM_FE_INPUT_PATH, featuresInputPath);
        }

        public Descriptor fastFeaturesFolder(String fastFeaturesDir) {
            return (Descriptor) this.parameter(PARAM_FE_FAST_FEATURES_FOLDER, fastFeaturesDir);
        }

        public Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
            return (Descriptor) this.parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
        }

        public Descriptor featureImportanceOutputFile(String featureImportanceOutputFile) {
            return (Descriptor) this.parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE, featureImportanceOutputFile);
        }

        public Descriptor featureImportanceCount(Integer featureImportanceCount) {
            return (Descriptor) this.parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }

    }
}
