/*
 * Builds summary statistics over a folder of feature files whose lines are JSON instances, and
 * writes them as two JSON files into the output folder. execute lists the files and reads each one
 * under the default retry template. It feeds every instance's features into a FeatureAccumulator
 * and its outcome into an OutcomeAccumulator. Both accumulators live only for one execute call and
 * are written only after every file has been read, so a file that still fails after retrying ends
 * the task before any output is written.
 */
package com.dorsadex.nlp.uima.workflow.model.common.pipeline;

import com.dorsadex.automl.explainer.FeatureStatistics;
import com.dorsadex.automl.util.RetryUtils;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeatureGsonFieldNamePolicy;
import com.dorsadex.nlp.uima.api.writer.UnifiedInstance;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class FeatureOutcomeStatisticsTask extends BaseTask {

    private static final String PARAM_FEATURES_FOLDER = "featuresFolder";

    private static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    @Parameter(PARAM_FEATURES_FOLDER)
    private String featuresFolder;

    /**
     * The output folder is stored under the parameter key outputFolder but is injected into the
     * field named modelFolder.
     */
    @Parameter(PARAM_OUTPUT_FOLDER)
    private String modelFolder;

    @Override
    public void execute() {
        // Visible entries pass the file filter, while FalseFileFilter rejects every directory.
        final AutoMlFileUtils.FileAndDirIOFilters fileAndDirIOFilters = AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        // The optional randomSeed parameter becomes null when it is absent and is handed to the
        // listing call unchanged.
        final Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        final Collection<File> featureFiles = AutoMlFileUtils.listFiles(new File(featuresFolder), fileAndDirIOFilters, seed);
        final FeatureAccumulator featureAccumulator = new FeatureAccumulator();
        final OutcomeAccumulator outcomeAccumulator = new OutcomeAccumulator();
        for (File featureFile : featureFiles) {
            try {
                // Each file gets its own retry run; the callback returns true only because the
                // template expects a value.
                RetryUtils.getDefaultRetryTemplate().execute(context -> {
                    readFileAndAccumulate(featureAccumulator, outcomeAccumulator, featureFile);
                    return true;
                });
            } catch (Exception e) {
                // Reached once retries are exhausted; the message names the file, but the
                // underlying cause is not attached.
                throw new SdkException("Feature file cannot be read properly " + featureFile);
            }
        }
        writeFeatureStatistics(featureAccumulator);
        writeOutputStatistics(outcomeAccumulator);
    }

    private void readFileAndAccumulate(FeatureAccumulator featureAccumulator, OutcomeAccumulator outcomeAccumulator, File featureFile) throws IOException {
        // All lines are collected and the reader is closed before any line is parsed, so an I/O
        // failure that triggers a retry leaves the accumulators unchanged.
        final List<String> lines;
        try (final BufferedReader bufferedReader = FeatureFileUtils.createReader(featureFile.toPath())) {
            lines = bufferedReader.lines().collect(Collectors.toList());
        }
        lines.forEach(line -> {
            // Each line must hold one complete JSON instance, whose features are turned into
            // Feature name/value pairs for the accumulator.
            final UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(line, UnifiedConstants.TYPE_UNIFIED_INSTANCE);
            featureAccumulator.add(unifiedInstance.getFeatures().stream()
                .map(unifiedFeature -> new Feature(unifiedFeature.getName(), unifiedFeature.getValue()))
                .collect(Collectors.toList()));
            // A null outcome is counted under a null key, which HashMap permits.
            outcomeAccumulator.add(unifiedInstance.getOutcome());
        });
    }

    private void writeFeatureStatistics(FeatureAccumulator featureAccumulator) {
        final File featureStatisticsFile = new File(modelFolder, "feature-statistics.json");
        // The list follows HashMap iteration order, so the order of entries is not stable between
        // runs.
        final List<FeatureStatistics> featureStatistics = featureAccumulator.getFeatureStatistics();
        try {
            JsonSerializationUtil.writeObject(featureStatisticsFile, featureStatistics);
        } catch (IOException e) {
            throw new SdkException("Feature statistics cannot be written to path " + featureStatisticsFile.getAbsolutePath());
        }
    }

    private void writeOutputStatistics(OutcomeAccumulator outcomeAccumulator) {
        final File outputStatisticsFile = new File(modelFolder, "outcome-statistics.json");
        try {
            // The map is serialized as outcome to count; for example, two lines with outcome A and
            // one with B give A: 2 and B: 1.
            JsonSerializationUtil.writeObject(outputStatisticsFile, outcomeAccumulator.getOutcomeToCount());
        } catch (IOException e) {
            throw new SdkException("Output statistics cannot be written to path " + outputStatisticsFile.getAbsolutePath());
        }
    }

    /**
     * Fluent builder for workflow definitions; each method records one of the two parameters that
     * are injected into the annotated fields when the task runs.
     */
    public static class Descriptor extends TaskDescriptor<FeatureOutcomeStatisticsTask> {

        public Descriptor() {
            super(FeatureOutcomeStatisticsTask.class);
        }

        public Descriptor featuresFolder(String featuresFolder) {
            return (Descriptor) parameter(PARAM_FEATURES_FOLDER, featuresFolder);
        }

        public Descriptor outputFolder(String modelFolder) {
            return (Descriptor) parameter(PARAM_OUTPUT_FOLDER, modelFolder);
        }
    }

    /**
     * Keeps one FeatureStatistics per distinct feature name, created on its first occurrence and
     * fed every later occurrence through observe.
     */
    private static class FeatureAccumulator {

        private final Map<String, FeatureStatistics> featureNameToStats = new HashMap<>();

        public void add(final List<Feature> features) {
            features.forEach(this::add);
        }

        public void add(Feature feature) {
            final String featureName = feature.getName();
            final FeatureStatistics featureStatistics = featureNameToStats.computeIfAbsent(
                featureName,
                k -> new FeatureStatistics(featureName)
            );
            featureStatistics.observe(feature);
        }

        public List<FeatureStatistics> getFeatureStatistics() {
            return new ArrayList<>(featureNameToStats.values());
        }
    }

    /**
     * Counts instances per outcome string; getOutcomeToCount returns the live map, not a copy.
     */
    private static class OutcomeAccumulator {

        private final Map<String, Integer> outcomeToCount = new HashMap<>();

        public void add(String outcome) {
            outcomeToCount.put(outcome, outcomeToCount.getOrDefault(outcome, 0) + 1);
        }

        public Map<String, Integer> getOutcomeToCount() {
            return outcomeToCount;
        }
    }
}
