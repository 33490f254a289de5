/*
 * Picks the feature extractors and feature hashes that carry non-zero weight in a trained linear
 * model, and rewrites the run's configuration to use only them. init must run first: it loads the
 * component register, the saved parameters, the feature-to-extractor mapper and the serialized
 * feature encoder. execute then walks the model's weight lines and maps each line's feature node
 * back to a feature hash and an extractor id. It keeps each extractor's largest weight and selects
 * the top-weighted extractors plus the required ones. Finally it writes the extractor ids, the
 * surviving feature hashes and the updated parameters to their configured paths.
 */
package com.dorsadex.nlp.uima.workflow.task.filter;

import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.automl.search.heuristic.BaseFeatureSearchTask;
import com.dorsadex.nlp.uima.encoder.InMemoryFeatureEncoder;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Task which filters feature extractors and features based on liblinear model weights.
 */
public class NonZeroFeatureFilterTask extends BaseFeatureSearchTask {
    private static final String PARAM_MODEL_FOLDER = "modelFolder";
    private static final String PARAM_MAPPER_FOLDER = "mapperFolder";
    private static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
    private static final String PARAM_REGISTRY_FOLDER = "registryFolder";
    private static final String PARAM_CONFIG_FOLDER = "configFolder";
    private static final String PARAM_BEST_IDS_OUTPUT_PATH = "bestIdsOutput";
    private static final String PARAM_SEARCH_ENGINE_FE_LIMIT = "searchEngineFeLimit";

    /**
     * Number of leading lines of model.liblinear skipped before the first weight line.
     */
    private static final int SKIP_HEADER_INDEX = 7;
    private static final Pattern spacePattern = Pattern.compile(" ");

    @Parameter(PARAM_MAPPER_FOLDER)
    private String mapperFolder;

    @Parameter(PARAM_MODEL_FOLDER)
    private String modelFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    private String filteredFeaturesFile;

    @Parameter(PARAM_REGISTRY_FOLDER)
    private String registryFolder;

    @Parameter(PARAM_CONFIG_FOLDER)
    private String configFolder;

    @Parameter(PARAM_BEST_IDS_OUTPUT_PATH)
    private String bestIdsOutputFilePath;

    /**
     * Maximum number of extractors kept by weight before the required extractors are added;
     * defaults to 50.
     */
    @Parameter(PARAM_SEARCH_ENGINE_FE_LIMIT)
    private int searchEngineFeLimit = 50;

    /**
     * Hashes of every feature whose weight line is non-zero; execute fills this set and
     * overrideFilteredFeaturesFile writes it out.
     */
    private Set<Long> filteredFeatures;
    private ComponentRegister componentRegister;
    /**
     * Parameters read from parameters.json in init. execute replaces the "FE" entry and then saves
     * the map back to the config folder.
     */
    private Map<String, Object> configurationParameters;
    private AutoMlFeatureMapper autoMlFeatureMapper;
    private InMemoryFeatureEncoder featureEncoder;

    /**
     * Feature node index of the current weight line. The first line after the header is node 2,
     * and the counter advances once per line, zero or not, so that line and node stay aligned.
     */
    private int featureNodeIndex = 2;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        componentRegister = new ComponentRegister(Paths.get(registryFolder));
        this.configurationParameters = loadConfigurationParameters();
        this.filteredFeatures = new HashSet<>();
        this.autoMlFeatureMapper = new AutoMlFeatureMapper(mapperFolder);
        this.autoMlFeatureMapper.load();
        featureEncoder = (InMemoryFeatureEncoder) deserialize(new File(modelFolder, "encoders.ser"));
    }

    public void execute() {
        final Int2LongOpenHashMap featureNodeToFeatureHashMapping = getFeatureNodeToFeatureHashMapping(featureEncoder.getMapping());
        final Map<String, Double> featureExtractorIdToWeightMapping = new HashMap<>();

        try (Stream<String> lines = Files.lines(Paths.get(modelFolder, "model.liblinear"))) {
            lines.skip(SKIP_HEADER_INDEX).forEach(line -> {
                // Example: a line "0.25 -1.5 0" scores 1.5 and keeps its feature, while a line of
                // all zeros scores 0 and only advances the node index.
                final double score = getMaxLineWeight(line);

                if (score != 0) {
                    final long featureNameHash = featureNodeToFeatureHashMapping.get(featureNodeIndex);
                    filteredFeatures.add(featureNameHash);

                    final String featureExtractorId = autoMlFeatureMapper.get(featureNameHash);
                    // Keeps the largest score seen per extractor; e.g. scores 0.3, 0.8 and 0.5 for
                    // one extractor leave 0.8.
                    featureExtractorIdToWeightMapping.compute(featureExtractorId, (id, sc) -> {
                        return sc == null || sc < score ? score : sc;
                    });
                }

                ++featureNodeIndex;
            });

            // Ranks extractors by their largest weight, highest first, and keeps at most
            // searchEngineFeLimit of them. Ties at the cut-off are decided by the HashMap's
            // iteration order.
            Set<String> selectedExtractorsIds = featureExtractorIdToWeightMapping
                    .entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                    .limit(searchEngineFeLimit)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());

            Set<String> bestExtractorsIds = getBestExtractorsIds(selectedExtractorsIds);
            updateExtractorsConfiguration(bestExtractorsIds);
            writeBestExtractorsId(bestExtractorsIds);

            overrideFilteredFeaturesFile();
            ParameterSerializationUtil.saveParameters(configFolder, configurationParameters);

        } catch (Exception e) {
            // Any failure is rethrown as SdkException, including I/O errors and number-parsing
            // errors raised inside the line lambda.
            throw new SdkException(e);
        }
    }

    /**
     * Adds the ids from findRequiredExtractors to the given set and returns that same set.
     * Required extractors are therefore kept even when all of their features weigh zero.
     */
    private Set<String> getBestExtractorsIds(Set<String> featureExtractorWithNonZeroFeatureValues) {
        Set<String> requiredComponents = findRequiredExtractors();
        featureExtractorWithNonZeroFeatureValues.addAll(requiredComponents);

        return featureExtractorWithNonZeroFeatureValues;
    }

    private void overrideFilteredFeaturesFile() throws IOException {
        // Deletes any existing file first, so the file ends up holding only this run's hashes.
        Files.deleteIfExists(Paths.get(filteredFeaturesFile));
        FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
    }

    /**
     * Builds the reverse of the encoder map, so that a node index read from the model gives back
     * its feature hash.
     */
    private Int2LongOpenHashMap getFeatureNodeToFeatureHashMapping(Long2IntOpenHashMap mapping) {
        final Int2LongOpenHashMap featureNodeToFeatureHashMapping = new Int2LongOpenHashMap(mapping.size());

        for (Long2IntMap.Entry entry : mapping.long2IntEntrySet()) {
            featureNodeToFeatureHashMapping.put(entry.getIntValue(), entry.getLongKey());
        }
        return featureNodeToFeatureHashMapping;
    }

    /**
     * Returns the largest absolute value among a line's space-separated numbers. A trailing space
     * adds no token, because trailing empty strings are dropped. An empty line, or one starting
     * with a space, yields an empty token, which Double.parseDouble rejects.
     */
    private double getMaxLineWeight(String line) {
        return spacePattern
                .splitAsStream(line)
                .mapToDouble(s -> Math.abs(Double.parseDouble(s)))
                .max()
                .getAsDouble();
    }

    private void writeBestExtractorsId(Collection<String> bestExtractorsIds) {
        ComponentRegisterUtils.writeComponentIds(bestExtractorsIds, Paths.get(bestIdsOutputFilePath));
    }

    /**
     * Reads one object from the file with Java serialization. Any failure, such as a missing file
     * or an unknown class, becomes an SdkException.
     */
    private Object deserialize(File file) {
        try (FileInputStream fin = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fin)) {
            return in.readObject();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Looks up each id in the component register and silently drops ids with no match. The
     * components found are cast to FeatureExtractor and stored as the "FE" parameter.
     */
    private void updateExtractorsConfiguration(Collection<String> bestExtractorsIds) {
        final List<FeatureExtractor<?>> featureExtractors = new ArrayList<>();

        bestExtractorsIds.stream().map(componentRegister::find)
                .flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty))
                .forEach(component -> featureExtractors.add((FeatureExtractor<?>) component));

        configurationParameters.put("FE", featureExtractors);
    }

    private Map<String, Object> loadConfigurationParameters() {
        Path configs = Paths.get(configFolder);
        Path paramFile = configs.resolve("parameters.json");
        return ParameterSerializationUtil.loadParameters(paramFile.toFile());
    }

    public static class Descriptor extends TaskDescriptor<NonZeroFeatureFilterTask> {

        public Descriptor() {
            super(NonZeroFeatureFilterTask.class);
        }

        public Descriptor parameter(String name, String value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor modelFolder(String modelFolder) {
            return parameter(PARAM_MODEL_FOLDER, modelFolder);
        }

        public Descriptor mapperFolder(String mapperFolder) {
            return parameter(PARAM_MAPPER_FOLDER, mapperFolder);
        }

        public Descriptor filteredFeaturesFile(String value) {
            return parameter(PARAM_FILTERED_FEATURES_FILE, value);
        }

        public Descriptor componentRegisterPath(String componentRegisterPath) {
            return parameter(PARAM_REGISTRY_FOLDER, componentRegisterPath);
        }

        public Descriptor configPath(String configPath) {
            return parameter(PARAM_CONFIG_FOLDER, configPath);
        }

        public Descriptor bestExtractorsIdsOutputPath(String bestIdsOutputPath) {
            return parameter(PARAM_BEST_IDS_OUTPUT_PATH, bestIdsOutputPath);
        }

        public Descriptor searchEngineFeLimit(int searchEngineFeLimit) {
            return (Descriptor) parameter(PARAM_SEARCH_ENGINE_FE_LIMIT, searchEngineFeLimit);
        }
    }
}
