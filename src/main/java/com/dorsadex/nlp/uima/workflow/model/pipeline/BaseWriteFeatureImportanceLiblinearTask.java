/*
 * Writes per-class feature importance CSV reports from a trained liblinear model. init prepares
 * the output folder, loads the feature mapper that maps feature-name hashes to extractor ids, and
 * builds the hypermodel to find which classifier is configured. For a LiblinearClassifier, execute
 * reads the model weights keyed by feature-name hash and recovers readable names by hashing every
 * feature name found in the feature files. It then passes the resulting map of names to per-class
 * weights to the subclass's printStatistic, which can call printTopFeaturesStatistics to write one
 * label's file. For any other classifier it only logs a warning.
 */
package com.dorsadex.nlp.uima.workflow.model.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.ModelWeightsToFeatureNameConnector;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for feature importance report task which uses liblinear model report strategy
 */
public abstract class BaseWriteFeatureImportanceLiblinearTask extends BaseTask {
    public static final String OUTPUT_PATH = "outputPath";
    public static final String LIBLINEAR_MODEL_FOLDER_PATH = "liblinearModelFolderPath";
    public static final String AUTOML_FEATURE_MAPPER_FILE_PATH = "autoMlFeatureMapperPath";
    public static final String PARAM_FEATURE_IMPORTANCE_COUNT = "feImportanceCount";
    public static final String FEATURE_IMPORTANCE_FILE_POSTFIX = "-class-feature-importance.csv";
    public static final String FEATURES_FOLDER_PATH = "featuresFolderPath";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private AutoMlFeatureMapper autoMlFeatureMapper;

    /**
     * Column order must match the argument order of printRecord in printTopFeaturesStatistics.
     */
    private static final String[] FEATURE_IMPORTANCE_HEADER = new String[]{"FEATURE_NAME", "FEATURE_EXTRACTOR", "CLASS", "SCORE"};
    /**
     * Used when no count parameter is given: up to 50 positive and 50 negative features per class,
     * 100 rows at most.
     */
    private static final int DEFAULT_TOP_FEATURES_COUNT = 50;

    @Parameter(OUTPUT_PATH)
    protected String outputPath;
    @Parameter(FEATURES_FOLDER_PATH)
    private String featuresFolderPath;
    @Parameter(LIBLINEAR_MODEL_FOLDER_PATH)
    private String liblinearModelFolderPath;
    @Parameter(AUTOML_FEATURE_MAPPER_FILE_PATH)
    private String autoMlFeatureMapperPath;
    @Parameter(PARAM_FEATURE_IMPORTANCE_COUNT)
    private Integer featureImportanceCount;
    private Classifier classifier;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // mkdir creates only the last path element, so the parent must already exist. On later
        // runs the files that listFiles returns in the existing folder are deleted first.
        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdir();
        } else {
            Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
            AutoMlFileUtils.listFiles(Paths.get(outputPath), seed).forEach(file -> AutoMlFileUtils.deleteFileIfExists(file.toFile()));
        }
        autoMlFeatureMapper = new AutoMlFeatureMapper(autoMlFeatureMapperPath);
        autoMlFeatureMapper.load();
        // Resolved once here, and execute branches on its concrete type.
        classifier = getClassifier(params);
    }

    public void execute() {
        if (classifier instanceof LiblinearClassifier) {
            try {
                ModelWeightsToFeatureNameConnector modelWeightsToFeatureNameConnector = new ModelWeightsToFeatureNameConnector(Paths.get(liblinearModelFolderPath));
                Map<Long, Map<String, Double>> featureNameHashesToLiblinearWeights = modelWeightsToFeatureNameConnector.getFeatureNameHashesToModelWeightsMapping();
                printStatistic(replaceFeatureNameHashesByFeatureNames(featureNameHashesToLiblinearWeights));
            } catch (IOException e) {
                throw new SdkException("Feature Importance cannot be calculated");
            }
        } else {
            logger.warn("Features importance can be calculated for liblinear classifier only, provided {}", classifier.getClass().getName());
        }
    }

    /**
     * Prints feature importance statistics to csv files depending on model type
     *
     * @param featureToLabelsWeights map which contains mapping feature name to weight score for each class
     * @throws IOException if failed to print statistics
     */
    protected abstract void printStatistic(Map<String, Map<String, Double>> featureToLabelsWeights) throws IOException;

    /**
     * Prints feature importance statistics limited by $importanceCount to csv file for specified label
     *
     * @param outputFilePath         output file name
     * @param label                  label to print feature statistics for
     * @param featureToLabelsWeights feature weight for each label map
     * @throws IOException if failed to print statistics
     */
    protected void printTopFeaturesStatistics(String outputFilePath, final String label, final Map<String, Map<String, Double>> featureToLabelsWeights) throws IOException {
        // A per-side count: up to this many positive and this many negative features are written
        // (see getFeatureImportanceCount).
        Integer importanceCount = getFeatureImportanceCount();

        try (
                BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputFilePath), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(FEATURE_IMPORTANCE_HEADER))
        ) {
            // The list holds the strongest positive weights in descending order, followed by the
            // most negative weights.
            List<Map.Entry<String, Map<String, Double>>> sortedWeightsByLabel = sortWeightsByLabelAndLimitCount(featureToLabelsWeights, label, importanceCount);
            for (Map.Entry<String, Map<String, Double>> featureStatistic : sortedWeightsByLabel) {
                String featureName = featureStatistic.getKey();
                String extractorId = autoMlFeatureMapper.get(FeatureExtractorHashUtils.generateHash(featureName));
                // Never null here. The sort step already unboxed this label's weight for every
                // entry, and it returns an empty list when any weight is missing.
                double score = featureStatistic.getValue().get(label);
                // Example: a score of 0.12345 is written as 0.1235, since HALF_UP rounds the fifth
                // decimal upward.
                BigDecimal scoreFormat = BigDecimal.valueOf(score).setScale(4, RoundingMode.HALF_UP);
                printer.printRecord(featureName, extractorId, label, scoreFormat);
            }
        }
    }

    /**
     * Returns the distinct names of all features in every file under the folder. Each line is
     * parsed as a JSON UnifiedInstance.
     */
    private Set<String> readFeatureNames(String featuresFolderPath) throws IOException {
        List<Feature> features = new ArrayList<>();
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        List<Path> featureFiles = AutoMlFileUtils.listFiles(Paths.get(featuresFolderPath), seed).collect(Collectors.toList());
        for (Path featureFilePath : featureFiles) {
            // Each file is read inside the default retry template. Lines go into a list local to
            // the attempt and are added to features only after the whole file has been read, so a
            // failed attempt leaves no partial data behind.
            RetryUtils.getDefaultRetryTemplate().execute(context -> {
                try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {
                    List<Feature> unifiedFeatures = new ArrayList<>();
                    bufferedReader.lines().forEach(line -> {
                        UnifiedInstance instance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                        unifiedFeatures.addAll(instance.getFeatures());
                    });
                    features.addAll(unifiedFeatures);
                } catch (Exception e) {
                    throw new SdkException(e);
                }
                return true;
            });
        }
        return features.stream().map(Feature::getName).collect(Collectors.toSet());
    }

    /**
     * Weights are stored by hash, so names are recovered by hashing each known name. Names whose
     * hash has no weights are dropped, and two names with the same hash both receive that hash's
     * weight map.
     */
    private Map<String, Map<String, Double>> replaceFeatureNameHashesByFeatureNames(Map<Long, Map<String, Double>> featureNameHashesToLiblinearWeights) throws IOException {
        Map<String, Map<String, Double>> featureNameToModelWeightsMapping = new HashMap<>();
        Set<String> featureNames = readFeatureNames(featuresFolderPath);
        for (String name : featureNames) {
            long hash = FeatureExtractorHashUtils.generateHash(name);
            if (featureNameHashesToLiblinearWeights.get(hash) != null) {
                featureNameToModelWeightsMapping.put(name, featureNameHashesToLiblinearWeights.get(hash));
            }
        }
        return featureNameToModelWeightsMapping;
    }

    private List<Map.Entry<String, Map<String, Double>>> sortWeightsByLabelAndLimitCount(Map<String, Map<String, Double>> featureToLabelsWeights, String label, Integer count) {
        try {
            List<Map.Entry<String, Map<String, Double>>> positiveFeatureWeights = new ArrayList<>();
            List<Map.Entry<String, Map<String, Double>>> negativeFeatureWeights = new ArrayList<>();
            // Sorting by the negated weight gives descending order, and the partition keeps that
            // order. A zero weight counts as positive.
            featureToLabelsWeights.entrySet().stream()
                    .sorted(Comparator.comparingDouble(entry -> -entry.getValue().get(label)))
                    .forEach(entry -> (entry.getValue().get(label) < 0 ? negativeFeatureWeights : positiveFeatureWeights).add(entry));
            // Example with count 2 and weights 0.9, 0.5, 0.1, -0.2, -0.7, -1.3: the positives kept
            // are 0.9 and 0.5, and skipping the first of the three negatives keeps -0.7 and -1.3.
            return Stream.concat(positiveFeatureWeights.stream().limit(count),
                    negativeFeatureWeights.stream().skip(Math.max(0, negativeFeatureWeights.size() - count)))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any exception, including the NullPointerException from unboxing a missing label
            // weight, yields an empty list, so the CSV gets only its header.
            logger.error("Fail to sort features by labels weight, label '{}' is not present", label);
            return new ArrayList<>();
        }
    }

    /**
     * The hyperModelClass parameter must name a Hypermodel with a public no-argument constructor,
     * and its fixed configuration supplies the classifier.
     */
    private Classifier getClassifier(Map<String, Object> params) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).getConstructor().newInstance();
        return hypermodel.getFixedConfigurationData(params).getClassifier();
    }

    /**
     * The result is applied to each side, so a requested total is halved and rounded up. For
     * example, 7 gives 4 per side (up to 8 rows), null gives 50, and zero or a negative value
     * gives Integer.MAX_VALUE, which means no limit.
     */
    private Integer getFeatureImportanceCount() {
        if (featureImportanceCount == null) {
            return DEFAULT_TOP_FEATURES_COUNT;
        } else if (featureImportanceCount > 0) {
            return (featureImportanceCount + 1) / 2;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    public static class Descriptor<T extends BaseWriteFeatureImportanceLiblinearTask> extends TaskDescriptor<T> {

        public Descriptor() {
            super((Class<T>) BaseWriteFeatureImportanceLiblinearTask.class);
        }

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        /**
         * Overridden only to narrow the return type, so the setters below can chain without casts.
         */
        @Override
        public Descriptor<T> parameter(String name, Object value) {
            return (Descriptor<T>) super.parameter(name, value);
        }

        public Descriptor<T> outputPath(String outputPath) {
            return parameter(OUTPUT_PATH, outputPath);
        }

        public Descriptor<T> autoMlFeatureMapperPath(String autoMlFeatureMapperPath) {
            return parameter(AUTOML_FEATURE_MAPPER_FILE_PATH, autoMlFeatureMapperPath);
        }

        public Descriptor<T> liblinearModelFolderPath(String liblinearModelFolderPath) {
            return parameter(LIBLINEAR_MODEL_FOLDER_PATH, liblinearModelFolderPath);
        }

        public Descriptor<T> featuresFolderPath(String featuresFolderPath) {
            return parameter(FEATURES_FOLDER_PATH, featuresFolderPath);
        }

        public Descriptor<T> featureImportanceCount(Integer featureImportanceCount) {
            return parameter(PARAM_FEATURE_IMPORTANCE_COUNT, featureImportanceCount);
        }
    }
}
