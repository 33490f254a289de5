/*
 * Picks the feature hashes that pass both a minimum-frequency filter and a duplicate filter for
 * one information-extraction field, then writes them to a file. init reads the field JSON, keeps
 * only the first child field, and builds the two filter executors, choosing the frequency filter
 * by whether that field is multi-value. execute reads every feature file in the folder into a map
 * from token span to hashed features and feeds those lists to both executors, which build up state
 * across all files. Only after the last file does writeFilteredFeatures stop both executors and
 * keep the hashes found in both results, so init must run before execute.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.AutoMLDuplicatesFeatureFilter;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.filter.AutoMLMinIePerDocumentFrequencyFilter;
import com.dorsadex.automl.filter.FeatureItem;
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
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedFeatureFilteringIeTask extends BaseTask {
    private static final String PARAM_DOCUMENTS_WITH_TAG_FILE = "documentsWithTagFile";
    private static final String PARAM_FEATURE_FILTER_FOLDER = "featureFilterFolder";
    private static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";

    public static final String PARAM_FIELD = "field";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Parameter(PARAM_DOCUMENTS_WITH_TAG_FILE)
    private String documentsWithTagFile;

    @Parameter(PARAM_FEATURE_FILTER_FOLDER)
    protected String featureFilterResultFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    private String filteredFeaturesFile;

    @Parameter(PARAM_FIELD)
    protected String fieldJson;

    /**
     * 10 is the field initializer, and init passes the same threshold to whichever frequency
     * filter it picks.
     */
    @Parameter("minFeaturesFrequency")
    private Integer minFeaturesFrequency = 10;

    /**
     * Gets one batch per token span for multi-value fields and one batch per document otherwise;
     * see execute.
     */
    private AutoMLFeaturesFilterExecutor minFrequencyFeaturesFilterExecutor;

    /**
     * Gets one batch per token span for every field type.
     */
    private AutoMLFeaturesFilterExecutor duplicateFeaturesFilterExecutor;
    private boolean multiValue;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // Only the first child returned by getAllChildren is used; if there are none, next()
        // throws NoSuchElementException and init fails.
        FieldInfo fieldInfo = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldJson)).iterator().next();
        multiValue = fieldInfo.isMultiValue();
        // Multi-value fields count frequency with AutoMLMinFrequencyFilter, while single-value
        // fields use the per-document filter.
        minFrequencyFeaturesFilterExecutor = multiValue ?
                new AutoMLFeaturesFilterExecutor(ImmutableList.of(new AutoMLMinFrequencyFilter(minFeaturesFrequency))) :
                new AutoMLFeaturesFilterExecutor(ImmutableList.of(new AutoMLMinIePerDocumentFrequencyFilter(minFeaturesFrequency)));
        duplicateFeaturesFilterExecutor = new AutoMLFeaturesFilterExecutor(ImmutableList.of(new AutoMLDuplicatesFeatureFilter()));
    }

    public void execute() {
        // If randomSeed is absent or cannot be read as a long, null is passed to listFilePaths.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            List<String> files = AutoMlFileUtils.listFilePaths(featureFilterResultFolder, seed);
            for (String filePath : files) {
                // One file yields one map, with entries in the file's line order.
                Map<Position, Collection<FeatureItem>> focusPositionToFilteredFeatures = getTokenPositionToFeatures(filePath);
                // Each span's list goes to both executors as its own batch.
                if (multiValue) {
                    focusPositionToFilteredFeatures.values().forEach(it -> {
                        minFrequencyFeaturesFilterExecutor.add(it);
                        duplicateFeaturesFilterExecutor.add(it);
                    });
                } else {
                    // single-value fields count frequency per document rather than per position
                    List<FeatureItem> documentFeatures = new ArrayList<>();
                    focusPositionToFilteredFeatures.values().forEach(it -> {
                        duplicateFeaturesFilterExecutor.add(it);
                        documentFeatures.addAll(it);
                    });
                    // Example: a file with 3 spans of 4 features each gives the duplicate executor
                    // 3 batches of 4, but the frequency executor one batch of 12.
                    minFrequencyFeaturesFilterExecutor.add(documentFeatures);
                }
            }

            writeFilteredFeatures();
        } catch (Exception e) {
            throw new SdkException(e);
        }

    }

    private void writeFilteredFeatures() {
        // Both executors are stopped only here, after every file has been added.
        Set<Long> minFilterFeatures = minFrequencyFeaturesFilterExecutor.stopAndGetFilteredFeatures();
        Set<Long> duplicateFilterFeatures = duplicateFeaturesFilterExecutor.stopAndGetFilteredFeatures();

        // Sets.intersection returns a live view, so a hash must pass both filters. Example:
        // {1,2,3} and {2,3,4} give {2,3}, and the log reports 2.
        Set<Long> filteredFeatures = Sets.intersection(minFilterFeatures, duplicateFilterFeatures);

        logger.info("Total count of filtered features is {}", filteredFeatures.size());
        FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
    }

    private Map<Position, Collection<FeatureItem>> getTokenPositionToFeatures(String filePath) throws IOException {
        // Keys are Position(begin, end), so a later line with the same span replaces the earlier
        // list. The map is created outside the retried block, so entries put during an earlier
        // attempt remain and a new attempt puts over them.
        Map<Position, Collection<FeatureItem>> tokenPositionToFilteredFeatures = new LinkedHashMap<>();
        RetryUtils.getDefaultRetryTemplate().execute(context -> {
            // Each attempt opens a new reader, so a retry reads the file again from its start.
            try (BufferedReader br = FeatureFileUtils.createReader(Paths.get(filePath))) {
                br.lines().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String line) {
                        // Each line is one JSON UnifiedInstance, decoded with the shared Gson
                        // field-name policy.
                        UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line,
                                UnifiedConstants.TYPE_UNIFIED_INSTANCE);

                        // Boolean.TRUE.equals treats a null flag as false, so only an explicit
                        // true skips the instance.
                        boolean skipFeature = Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain());

                        if (skipFeature) {
                            return;
                        }

                        // The feature name is hashed and the value is kept, so filters compare
                        // hashes, the same form later written to the output file.
                        List<FeatureItem> featuresForFiltration =
                                unifiedInstance.getFeatures().stream().map(it -> new FeatureItem(FeatureExtractorHashUtils.generateHash(it.getName()), it.getValue()))
                                        .collect(Collectors.toList());
                        tokenPositionToFilteredFeatures.put(new Position(unifiedInstance.begin, unifiedInstance.end), featuresForFiltration);
                    }
                });
                // The true result only completes the retry callback; the data is returned through
                // the map.
                return true;
            } catch (Exception e) {
                // Wrapping as SdkException passes the failure to the retry template instead of a
                // checked exception.
                throw new SdkException(e);
            }
        });
        return tokenPositionToFilteredFeatures;
    }

    /**
     * A fluent builder that stores each value under the parameter name the task's fields read.
     */
    public static class Descriptor extends TaskDescriptor<UnifiedFeatureFilteringIeTask> {

        public Descriptor() {
            super(UnifiedFeatureFilteringIeTask.class);
        }

        public Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
            return (Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
        }

        /**
         * Sets featureFilterFolder, which lands in featureFilterResultFolder.
         */
        public Descriptor feFeatureResultFolder(String feFeatureFilterResultFolder) {
            return (Descriptor) parameter(PARAM_FEATURE_FILTER_FOLDER, feFeatureFilterResultFolder);
        }

        public Descriptor minFeaturesFrequency(Integer minFeaturesFrequency) {
            return (Descriptor) parameter("minFeaturesFrequency", minFeaturesFrequency);
        }

        public Descriptor field(String subModelFieldJson) {
            return (Descriptor) parameter(PARAM_FIELD, subModelFieldJson);
        }
    }
}
