/*
 * Ranks features with a maximum chi-square heuristic over per-class feature extraction results and
 * writes the top ones, with names and classes, to a CSV. init must run first, because it builds
 * the heuristic with the configured limit. execute reads results from every file in
 * fastFeaturesFolder, keeping only features whose hashes are listed in filteredFeaturesFile, and
 * feeds them to one aggregator that supplies both the heuristic input and the class lookup. It
 * then recovers readable names by hashing every feature name found under featuresInputPath and
 * prints one row per feature and class.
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
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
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

public class WriteClassificationFeatureImportanceHeuristicTask extends BaseTask {
    private static final String PARAM_FILTERED_FEATURES_FILE = "frequentFeaturesFile";
    private static final String PARAM_FE_INPUT_PATH = "feInputPath";
    private static final String PARAM_FE_FAST_FEATURES_FOLDER = "feFastFeaturesFolder";
    private static final String PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE = "featureImportanceOutputFile";
    private static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feImportanceCount";

    /**
     * Column order must match the printRecord arguments: name, component id, class, then rounded
     * score.
     */
    private static final String[] FEATURE_IMPORTANCE_HEADER = {
            "FEATURE_NAME",
            "FEATURE_EXTRACTOR",
            "CLASS",
            "SCORE"
    };

    /**
     * Default result limit, used when no importance count is configured.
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
     * Built in init and used by execute, so execute depends on init having run.
     */
    private ClassificationHeuristic classificationHeuristic;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        int limit = getFeatureImportanceCount();
        classificationHeuristic = new MaxChiSquareFeSelectionHeuristicWithLimit(limit);
    }

    @Override
    public void execute() {
        try {
            // Results are read first because the aggregator they fill supplies both the heuristic
            // input and the feature-to-classes map.
            List<ClassificationFeResult> filteredResults = readFeResults();

            ClassificationFeatureResultsAggregator resultsAggregator = new ClassificationFeatureResultsAggregator();
            resultsAggregator.addAll(filteredResults);

            Map<Long, String> featureHashToNameMapping = getFeatureHashToNameMapping();
            Map<Long, List<String>> featureToClassesMapping = resultsAggregator.getFeatureToClassesMapping();

            Collection<HeuristicResult> heuristicResults = getHeuristicResults(resultsAggregator);
            printTopFeaturesStatistics(heuristicResults, featureToClassesMapping, featureHashToNameMapping);
        } catch (IOException e) {
            // Only IOException is turned into this exception here; the SdkExceptions thrown while
            // reading results or feature files pass through unchanged.
            throw new SdkException("Feature Importance cannot be calculated");
        }
    }

    /**
     * Writes the header, then walks the heuristic results in the order the heuristic returned them
     * and writes one row for each class the aggregator linked to that hash. A hash absent from the
     * name map gets a null name, and the output file is created or truncated.
     */
    private void printTopFeaturesStatistics(Collection<HeuristicResult> heuristicResults,
                                            Map<Long, List<String>> featureToClassesMapping,
                                            Map<Long, String> featureHashToNameMapping) throws IOException {

        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(Paths.get(featureImportanceOutputFile), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER))) {
            for (HeuristicResult heuristicResult : heuristicResults) {

                String featureName = featureHashToNameMapping.get(heuristicResult.getFeatureHash());

                // Rounds half up to two places from the score's decimal string, e.g. 3.14159 gives
                // 3.14 and 2.345 gives 2.35.
                BigDecimal score = BigDecimal.valueOf(heuristicResult.getScore()).setScale(2, RoundingMode.HALF_UP);
                for (String clazz : featureToClassesMapping.get(heuristicResult.getFeatureHash())) {
                    printer.printRecord(featureName, heuristicResult.getComponentId(), clazz, score);
                }
            }
        }
    }

    /**
     * The heuristic must be initialised with the aggregator before apply, and the number of
     * results it returns is capped by the limit chosen in init.
     */
    private Collection<HeuristicResult> getHeuristicResults(ClassificationFeatureResultsAggregator resultsAggregator) {
        classificationHeuristic.init(resultsAggregator);
        return classificationHeuristic.apply();
    }

    /**
     * Maps the hash of every feature name seen in the input feature files back to that name; a
     * later name with the same hash replaces the earlier one.
     */
    private Map<Long, String> getFeatureHashToNameMapping() throws IOException {
        Map<Long, String> featureHashToFeatureName = new HashMap<>();

        // The optional randomSeed parameter is read from the raw params and passed to the file
        // listing; it is null when the converted value is empty.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        List<Path> featureFiles = AutoMlFileUtils.listFiles(Paths.get(featuresInputPath), seed)
                .collect(Collectors.toList());

        for (Path featureFilePath : featureFiles) {
            // Each file is retried as a whole; a retry puts the same hash-to-name pairs again, so
            // the entries left by a failed attempt are simply overwritten with equal values.
            RetryUtils.getDefaultRetryTemplate().execute(context -> {
                try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {
                    bufferedReader.lines().forEach(line -> {
                        UnifiedInstance instance =
                                UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);

                        instance.getFeatures().forEach(it -> {
                            String name = it.getName();
                            long hash = FeatureExtractorHashUtils.generateHash(name);
                            featureHashToFeatureName.put(hash, name);
                        });
                    });
                    return true;
                } catch (Exception e) {
                    throw new SdkException(e);
                }
            });
        }
        return featureHashToFeatureName;
    }

    /**
     * Reads every entry directly under fastFeaturesFolder as a results file, giving the reader a
     * predicate that keeps only the feature hashes listed in filteredFeaturesFile, and flattens
     * all results into one list; any failure becomes an SdkException.
     */
    private List<ClassificationFeResult> readFeResults() {
        Path featuresDir = Paths.get(fastFeaturesFolder);

        try (Stream<Path> feFiles = Files.list(featuresDir)) {
            final Set<Long> filteredFeatures = new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));

            final FeResultsReader<ClassificationFeResult> feResultsReader =
                    new ClassificationFeResultsReader(filteredFeatures::contains);

            return feFiles
                    .map(feResultsReader::readResults)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Null gives the default of 50, and a positive value is used as given; zero or a negative
     * value gives Integer.MAX_VALUE, so for example -1 lifts the cap in practice.
     */
    private Integer getFeatureImportanceCount() {
        if (featureImportanceCount == null) {
            return TOP_FEATURES_COUNT;
        }

        return featureImportanceCount > 0 ? featureImportanceCount : Integer.MAX_VALUE;
    }

    /**
     * Replaces the heuristic's result cap with the value fixed at construction.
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

    public static class Descriptor extends TaskDescriptor<WriteClassificationFeatureImportanceHeuristicTask> {
        public Descriptor() {
            super(WriteClassificationFeatureImportanceHeuristicTask.class);
        }

        public Descriptor featuresInputPath(String featuresInputPath) {
            return (Descriptor) parameter(PARAM_FE_INPUT_PATH, featuresInputPath);
        }

        public Descriptor fastFeaturesFolder(String fastFeaturesDir) {
            return (Descriptor) parameter(PARAM_FE_FAST_FEATURES_FOLDER, fastFeaturesDir);
        }

        public Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
            return (Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
        }

        public Descriptor featureImportanceOutputFile(String featureImportanceOutputFile) {
            return (Descriptor) parameter(PARAM_FEATURE_IMPORTANCE_OUTPUT_FILE, featureImportanceOutputFile);
        }

        public Descriptor featureImportanceCount(Integer featureImportanceCount) {
            return (Descriptor) parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }
    }
}
