/*
 * Builds a CSV that links each hashed feature name in a trained model's encoder to its readable
 * name and the liblinear index it was given. execute loads the hash-to-index map from the
 * serialized encoders in modelFolder and reads every distinct feature name from the JSON-lines
 * feature files under featuresFolder. It hashes each name with the same hash utility to get a
 * hash-to-name map, joins the two maps by hash, and writes the rows sorted by index to
 * feature_mapping.csv in modelFolder. Both folder parameters must be set before execute runs.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.mlbridge.ml.codec.features.HashingFeatureEncoder;
import com.dorsadex.mlbridge.ml.codec.reader.EncodersReader;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import de.bwaldvogel.liblinear.FeatureNode;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Generates feature name hash, feature name and training_data_liblinear feature mapping file.
 */
public class FeatureMappingTask extends BaseTask {
    public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    public static final String FEATURE_NAME = "feature name";
    public static final String FEATURE_HASH = "feature name hash";
    public static final String FEATURE_INDEX = "feature training_data_liblinear index";
    /**
     * Column order here must match the argument order of printRecord in saveFeatureMapping, since
     * the header and the rows are written separately.
     */
    public static final List<String> MAPPING_HEADERS = Collections.unmodifiableList(Arrays.asList(
            FEATURE_NAME, FEATURE_HASH, FEATURE_INDEX
    ));

    public static final String MAPPING_FILE_NAME = "feature_mapping.csv";

    @Parameter(PARAM_FEATURES_FOLDER)
    protected String featuresFolder;
    @Parameter(PARAM_MODEL_FOLDER)
    protected String modelFolder;

    @Override
    public void execute() {
        // Any failure, such as a missing encoders file or an unreadable feature file, surfaces as
        // an SdkException wrapping the cause.
        try {
            Long2IntOpenHashMap encoderMapping = getEncoderMapping();
            // Drops the entry whose key is the hash value 1, so no row is written for it; the int
            // literal widens to the map's long key.
            encoderMapping.remove(1);

            // Names arrive as a set, so each distinct name is hashed once; the list keeps that
            // set's iteration order, which is unspecified.
            List<String> featureNames = new ArrayList<>(readFeatureNames(featuresFolder));
            Map<Long, String> featureNameToHash = getFeatureNameHashToNameMapping(featureNames);
            List<FeatureMappingRecord> records = createPrintRecords(featureNameToHash, encoderMapping);

            saveFeatureMapping(Paths.get(modelFolder).resolve(MAPPING_FILE_NAME), records);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Reads the encoders serialized as encoders.ser in modelFolder and returns the features
     * encoder's map from name hash to liblinear index; the cast throws ClassCastException, which
     * execute wraps, if that encoder is not a HashingFeatureEncoder.
     */
    private Long2IntOpenHashMap getEncoderMapping() {
        Path encoderPath = Paths.get(modelFolder).resolve("encoders.ser");
        EncodersReader<Object, Object, FeatureNode[]> encodersReader = new EncodersReader<>(encoderPath.toFile());

        return ((HashingFeatureEncoder) encodersReader.getFeaturesEncoder()).getMapping();
    }

    /**
     * Hashes each name with FeatureExtractorHashUtils.generateHash so the keys can be joined with
     * the encoder map; if two names share a hash, the one seen later replaces the earlier.
     */
    private Map<Long, String> getFeatureNameHashToNameMapping(List<String> featureNames) {
        Map<Long, String> featureNameHashToNameMapping =  new HashMap<>();
        for (String name : featureNames) {
            long hash = FeatureExtractorHashUtils.generateHash(name);
            featureNameHashToNameMapping.put(hash, name);
        }
        return featureNameHashToNameMapping;
    }

    /**
     * Produces one record per encoder entry, ordered by ascending liblinear index, e.g. entries
     * {h1→3, h2→1} give the row for h2 and then the row for h1. A hash with no matching name gets
     * a null name, and hashes known only from the feature files are left out.
     */
    private List<FeatureMappingRecord> createPrintRecords(Map<Long, String> featureNameHashToName, Long2IntOpenHashMap encoderMapping) {
        return encoderMapping.long2IntEntrySet().stream()
                .sorted(Comparator.comparingInt(Long2IntMap.Entry::getIntValue))
                .map(entry -> new FeatureMappingRecord(
                        featureNameHashToName.get(entry.getLongKey()),
                        String.valueOf(entry.getLongKey()),
                        String.valueOf(entry.getIntValue())
                )).collect(Collectors.toList());
    }

    /**
     * Writes an RFC 4180 CSV with the header row first, replacing any existing file at outputFile
     * because newBufferedWriter is opened with its default options; I/O errors become an
     * SdkException that names the file.
     */
    public void saveFeatureMapping(Path outputFile, List<FeatureMappingRecord> featureMappingRecords) {
        try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8),
                CSVFormat.RFC4180.withHeader(MAPPING_HEADERS.toArray(new String[0])))) {
            for (FeatureMappingRecord record : featureMappingRecords) {
                printer.printRecord(record.getFeatureName(), record.getFeatureNameHash(), record.getFeatureIndex());
            }
        } catch (IOException e) {
            throw new SdkException("Feature mapping cannot be saved in file: " + outputFile, e);
        }
    }

    /**
     * Parses each line of each feature file as one UnifiedInstance JSON object and returns the
     * distinct names of all their features.
     */
    private Set<String> readFeatureNames(String featuresFolderPath) throws IOException {
        List<Feature> features = new ArrayList<>();

        List<Path> featureFiles = listFiles(new File(featuresFolderPath));
        for (Path featureFilePath : featureFiles) {
            // Each file is read inside the default retry template, and a retried attempt starts
            // again from the beginning of that file.
            RetryUtils.getDefaultRetryTemplate().execute(context -> {
                try (BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFilePath)) {
                    // Features from one attempt are buffered here and added to the shared list
                    // only after the whole file has parsed, so a failed attempt leaves no partial
                    // file's features behind.
                    List<Feature> unifiedFeatures = new ArrayList<>();
                    bufferedReader.lines().forEach(line -> {
                        UnifiedInstance instance =
                                UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                        unifiedFeatures.addAll(instance.getFeatures());
                    });
                    features.addAll(unifiedFeatures);
                    return true;
                } catch (Exception e) {
                    throw new SdkException(e);
                }
            });
        }

        return features.stream().map(Feature::getName).collect(Collectors.toSet());
    }

    /**
     * Treats a regular file as a list of feature-file paths, one per line; otherwise it lists the
     * direct entries of the folder without descending into subfolders.
     */
    private List<Path> listFiles(File sourceFile) throws IOException {
        if (sourceFile.isFile()) {
            try (Stream<String> linesStream = Files.lines(sourceFile.toPath())) {
                return linesStream
                        .map(Paths::get)
                        .collect(Collectors.toList());
            }
        } else {
            try (Stream<Path> filesStream = Files.list(sourceFile.toPath())) {
                return filesStream.collect(Collectors.toList());
            }
        }
    }

    /**
     * Holds one CSV row as strings: the feature name, its hash and its liblinear index.
     */
    private static class FeatureMappingRecord {
        private String featureName;
        private String featureNameHash;
        private String featureIndex;

        public FeatureMappingRecord(String featureName, String featureNameHash, String featureIndex) {
            this.featureName = featureName;
            this.featureNameHash = featureNameHash;
            this.featureIndex = featureIndex;
        }

        public String getFeatureName() {
            return featureName;
        }

        public String getFeatureNameHash() {
            return featureNameHash;
        }

        public String getFeatureIndex() {
            return featureIndex;
        }
    }

    public static class Descriptor<T extends FeatureMappingTask> extends TaskDescriptor<T> {
        public Descriptor() {
            super((Class<T>) FeatureMappingTask.class);
        }

        public Descriptor<T> parameter(String name, String value) {
            return (Descriptor<T>) super.parameter(name, value);
        }

        public Descriptor<T> featuresFolder(String featuresFolder) {
            return parameter(PARAM_FEATURES_FOLDER, featuresFolder);
        }

        public Descriptor<T> modelFolder(String modelFolder) {
            return parameter(PARAM_MODEL_FOLDER, modelFolder);
        }

    }
}
