/*
 * Builds the feature-hash file that the feature-extraction step reads through its
 * filteredFeaturesFile parameter. init wraps a minimum-frequency filter and a duplicates filter in
 * one executor, so init must run before execute. execute lists the CSV feature files, groups each
 * file's rows by token position, and adds every group to the executor. After all files have been
 * added it stops the executor once and writes the returned hash set to the output file.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.AutoMLDuplicatesFeatureFilter;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.filter.FeatureItem;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFilteringIeTask extends BaseTask {
    private static final String PARAM_FEATURE_FILTER_FOLDER = "featureFilterFolder";
    private static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";

    /**
     * Column layout of each feature CSV row: feature hash, feature value, then token begin and end
     * offsets; the header row is skipped.
     */
    private static final int FEATURE_HASH_NAME_COLUMN_INDEX = 0;
    private static final int FEATURE_VALUE_COLUMN_INDEX = 1;
    private static final int TOKEN_BEGIN_COLUMN_INDEX = 2;
    private static final int TOKEN_END_COLUMN_INDEX = 3;

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Parameter(PARAM_FEATURE_FILTER_FOLDER)
    private String featureFilterResultFolder;

    @Parameter(PARAM_FILTERED_FEATURES_FILE)
    private String filteredFeaturesFile;

    /**
     * Uses the filter library's default unless the parameter overrides it.
     */
    @Parameter("minFeaturesFrequency")
    private Integer minFeaturesFrequency = AutoMLMinFrequencyFilter.DEFAULT_MIN_FREQUENCY;

    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // The two filters are handed to the executor in this order.
        ImmutableList filters = ImmutableList.of(
                new AutoMLMinFrequencyFilter(minFeaturesFrequency),
                new AutoMLDuplicatesFeatureFilter()
        );

        this.featuresFilterExecutor = new AutoMLFeaturesFilterExecutor(filters);

    }


    public void execute() {
        // An absent or non-convertible "randomSeed" becomes null; the seed is passed to the file
        // listing.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            List<String> files = AutoMlFileUtils.listFilePaths(featureFilterResultFolder, seed);
            for (String filePath : files) {
                Map<Position, Collection<FeatureItem>> focusPositionToFilteredFeatures = getTokenPositionToFeatures(filePath);
                // Each token position's features are added as one group, so the executor sees
                // per-position collections rather than single items.
                focusPositionToFilteredFeatures.values().forEach(it -> featuresFilterExecutor.add(it));
            }
            writeFilteredFeatures();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Groups rows by their begin and end offsets, in first-seen order. Rows (17, 1.0, 0, 4), (23,
     * 0.5, 0, 4) and (17, 1.0, 5, 9) give {(0,4): [17, 23], (5,9): [17]}. Equal items at one
     * position are kept. Unparsable cells throw NumberFormatException.
     */
    protected Map<Position, Collection<FeatureItem>> getTokenPositionToFeatures(String filePath) throws IOException {
        Map<Position, Collection<FeatureItem>> tokenPositionToFilteredFeatures = new LinkedHashMap<>();
        try (
                CSVParser parser = new CSVParser(FeatureFileUtils.createReader(Paths.get(filePath)),
                        CSVFormat.RFC4180.withHeader().withSkipHeaderRecord())
        ) {
            for (CSVRecord record : parser) {
                FeatureItem featureItem = new FeatureItem(Long.parseLong(record.get(FEATURE_HASH_NAME_COLUMN_INDEX)),
                        Double.parseDouble(record.get(FEATURE_VALUE_COLUMN_INDEX)));
                Position curPosition = new Position(Integer.parseInt(record.get(TOKEN_BEGIN_COLUMN_INDEX)),
                        Integer.parseInt(record.get(TOKEN_END_COLUMN_INDEX)));
                Collection<FeatureItem> featureItems = tokenPositionToFilteredFeatures
                        .computeIfAbsent(curPosition, v -> new ArrayList<>());
                featureItems.add(featureItem);
            }
        }
        return tokenPositionToFilteredFeatures;
    }

    private void writeFilteredFeatures() {
        // Stops the executor, so this is called once, after every file has been added.
        Set<Long> filteredFeatures = featuresFilterExecutor.stopAndGetFilteredFeatures();
        logger.info("Total count of filtered features is {}", filteredFeatures.size());
        FeatureExtractorHashUtils.writeFeatureHashes(filteredFeatures, Paths.get(filteredFeaturesFile));
    }

    public static class Descriptor extends TaskDescriptor<FeatureFilteringIeTask> {

        public Descriptor() {
            super(FeatureFilteringIeTask.class);
        }

        public FeatureFilteringIeTask.Descriptor filteredFeaturesFile(String filteredFeaturesFile) {
            return (FeatureFilteringIeTask.Descriptor) parameter(PARAM_FILTERED_FEATURES_FILE, filteredFeaturesFile);
        }

        /**
         * Sets the folder whose feature files execute reads.
         */
        public FeatureFilteringIeTask.Descriptor feFeatureResultFolder(String feFeatureFilterResultFolder) {
            return (FeatureFilteringIeTask.Descriptor) parameter(PARAM_FEATURE_FILTER_FOLDER, feFeatureFilterResultFolder);
        }

        public FeatureFilteringIeTask.Descriptor minFeaturesFrequency(Integer minFeaturesFrequency) {
            return (FeatureFilteringIeTask.Descriptor) parameter("minFeaturesFrequency", minFeaturesFrequency);
        }
    }

}
