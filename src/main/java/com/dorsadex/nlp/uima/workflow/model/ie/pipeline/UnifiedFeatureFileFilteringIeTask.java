/*
 * Filters unified feature files down to a fixed set of allowed features and records the values
 * each kept feature takes. init wipes and recreates outputFolder, then loads the allowed
 * feature-name hashes from filteredFeaturesFile. execute streams every input file line by line and
 * parses each line as one UnifiedInstance. It keeps only features whose name hash is allowed,
 * collects their values per hash into shared state, and writes each instance as one JSON line to
 * an output file of the same name, optionally compressed. After all files are processed, the
 * hash-to-values map is written as JSON to the distribution file.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class UnifiedFeatureFileFilteringIeTask extends BaseTask {
    private static final String PARAM_INPUT_FOLDER = "inputFolder";
    private static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    private static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
    private static final String PARAM_COMPRESSION = "compression";
    private static final String PARAM_FILTERED_FEATURES_VALUE_DISTRIBUTION_FILE = "featureValueDistributionFile";

    private static final String GZ_PREFIX = ".gz";

    @Parameter(PARAM_INPUT_FOLDER)
    public String inputFolder;

    @Parameter(PARAM_OUTPUT_FOLDER)
    public String outputFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    public String filteredFeaturesFile;

    @Parameter(PARAM_COMPRESSION)
    private boolean compression;

    @Parameter(PARAM_FILTERED_FEATURES_VALUE_DISTRIBUTION_FILE)
    private String filteredFeaturesValueDistributionFile;

    /**
     * Hashes of allowed feature names; each feature's name is hashed with the same function before
     * the membership test.
     */
    private Set<Long> filteredFeatureHashes = new HashSet<>();
    /**
     * Filled across every file and line of one execute; each set keeps distinct values only, e.g.
     * values 1.0, 1.0 and 0.5 for one feature yield {1.0, 0.5}.
     */
    private Map<Long, Set<Double>> featureHashToValues = new HashMap<>();

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // Earlier output is removed first; createDirectory then requires the parent folder to
        // exist and throws if the folder is already present.
        AutoMlFileUtils.deleteFolderIfExists(new File(outputFolder));
        Files.createDirectory(Paths.get(outputFolder));

        // The allowed hash set stays fixed for the whole run.
        filteredFeatureHashes.addAll(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile)));
    }


    public void execute() {
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        try {
            List<String> files = AutoMlFileUtils.listFilePaths(inputFolder, seed);
            for (String filePath : files) {
                String name = Paths.get(filePath).getFileName().toString();
                // The .gz text is stripped whether or not compression is on, e.g. part-1.json.gz
                // becomes part-1.json; String.replace removes every occurrence, not only the
                // trailing one.
                Path outputFilePath = Paths.get(outputFolder, name.endsWith(GZ_PREFIX) ? name.replace(GZ_PREFIX, "") : name);

                // When an attempt fails, the retry template runs this block again, which reopens
                // the input and opens a new writer on the same output path.
                RetryUtils.getDefaultRetryTemplate().execute(context -> {
                    try (BufferedReader br = FeatureFileUtils.createReader(Paths.get(filePath));
                         Writer writer = FeatureFileUtils.createWriter(outputFilePath, compression)) {
                        br.lines().forEach(line -> {
                            // Each line must hold one complete JSON instance; a malformed line
                            // fails the attempt.
                            UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
                            List<UnifiedFeature> filteredFeatures = filterFeatures(unifiedInstance.getFeatures());
                            unifiedInstance.setFeatures(filteredFeatures);
                            addFeatureValueToDistribution(filteredFeatures);
                            String instanceJson = UnifiedFeatureGsonFieldNamePolicy.GSON.toJson(unifiedInstance);
                            try {
                                writer.write(instanceJson + "\n");
                            } catch (IOException e) {
                                // The lambda cannot throw a checked IOException, so the write
                                // error is wrapped.
                                throw new SdkException(e);
                            }
                        });
                        // Flushes before try-with-resources closes the writer; returning true
                        // gives the retry callback its required result.
                        writer.flush();
                        return true;
                    } catch (Exception e) {
                        throw new SdkException(e);
                    }
                });
            }
            // Reached only after every file succeeds, so a failure on any file means this run
            // writes no distribution file.
            writeFilteredFeatureValueDistribution();
        } catch (SdkException sdke) {
            // Rethrown unchanged so that errors already wrapped inside the loop are not wrapped a
            // second time.
            throw sdke;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private List<UnifiedFeature> filterFeatures(List<UnifiedFeature> unifiedFeatures) {
        // A feature is kept only if the hash of its name is in the allowed set, so an empty set
        // removes every feature.
        return unifiedFeatures.stream()
                .filter(feature -> filteredFeatureHashes.contains(FeatureExtractorHashUtils.generateHash(feature.getName())))
                .collect(Collectors.toList());
    }

    private void addFeatureValueToDistribution(List<UnifiedFeature> unifiedFeatures) {
        unifiedFeatures.forEach(feature -> featureHashToValues
                .computeIfAbsent(FeatureExtractorHashUtils.generateHash(feature.getName()), key -> new HashSet<>())
                .add(feature.getValue()));
    }

    private void writeFilteredFeatureValueDistribution() throws IOException {
        // Gson writes the Long map keys as JSON object keys in string form, with each value set as
        // an array.
        String featureValueDistributionJson = GsonUtils.GSON.toJson(featureHashToValues);
        FileUtils.write(new File(filteredFeaturesValueDistributionFile), featureValueDistributionJson, StandardCharsets.UTF_8);
    }

    public static class Descriptor extends TaskDescriptor<UnifiedFeatureFileFilteringIeTask> {
        public Descriptor() {
            super(UnifiedFeatureFileFilteringIeTask.class);
        }

        public Descriptor inputFolder(String value) {
            return (Descriptor) parameter(PARAM_INPUT_FOLDER, value);
        }

        public Descriptor outputFolder(String value) {
            return (Descriptor) parameter(PARAM_OUTPUT_FOLDER, value);
        }

        public Descriptor filteredFeaturesFile(String value) {
            return (Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, value);
        }

        public Descriptor compression(boolean value) {
            return (Descriptor) parameter(PARAM_COMPRESSION, value);
        }

        public Descriptor filteredFeaturesValueDistributionFile(String value) {
            return (Descriptor) parameter(PARAM_FILTERED_FEATURES_VALUE_DISTRIBUTION_FILE, value);
        }
    }
}
