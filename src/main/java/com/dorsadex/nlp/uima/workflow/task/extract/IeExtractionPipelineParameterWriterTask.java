/*
 * Workflow task that takes the experiment configuration found in its params and copies it. It adds
 * extraction settings to the copy and writes the result as JSON to the file named by
 * experimentConfigurationFile. All paths it adds start with the literal ${workingDir} token
 * followed by the field id. The nested Descriptor sets these task parameters fluently and skips
 * integer settings that are null.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the experiment configuration with extraction settings and writes it as JSON to
 * experimentConfigurationFile.
 */
public class IeExtractionPipelineParameterWriterTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_EXPERIMENT_CONFIGURATION_FILE = "experimentConfigurationFile";
    public static final String PARAM_FEATURE_ADAPTER = "featureAdapter";
    /**
     * Written literally into the configuration strings; this class never substitutes it.
     */
    public static final String WORKING_DIR = "${workingDir}";

    @Parameter(PARAM_EXPERIMENT_CONFIGURATION_FILE)
    private String experimentConfigurationFile;

    @Parameter("featureExtractorTimeLimit")
    private Integer featureExtractorTimeLimit;

    @Parameter("numberOfFeatureExtractorTimeoutsToBan")
    private Integer numberOfFeatureExtractorTimeoutsToBan;

    @Parameter("annotatorTimeLimit")
    private Integer annotatorTimeLimit;

    @Parameter("numberOfAnnotatorTimeoutsToBan")
    private Integer numberOfAnnotatorTimeoutsToBan;

    @Parameter(PARAM_FEATURE_ADAPTER)
    private String featureAdapter;

    @Override
    public void execute() {
        // Any failure while building or writing the configuration is rethrown as an SdkException
        // wrapping it.
        try {
            Map<String, Object> experimentConfiguration = getExperimentConfigurationWithExtractParams();

            File outputFile = new File(experimentConfigurationFile);
            JsonSerializationUtil.writeObject(outputFile, experimentConfiguration);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Works on a copy, so the map returned by getExperimentConfiguration is not changed. Optional
     * integer settings are only put when they convert to an Integer, so otherwise any value
     * already in the base configuration stays.
     */
    private Map<String, Object> getExperimentConfigurationWithExtractParams() {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        Map<String, Object> updatedConfiguration = new HashMap<>(configuration);

        IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        String field = (String) params.get("fieldId");
        // The flag is stored under a key joined from the field id and "checkerModelSuccess"; if
        // present it must be a Boolean, and a missing key counts as false.
        boolean applyCheckerModel = (boolean) params.getOrDefault(ProcessVariableUtil.join(
                field, "checkerModelSuccess"), false);

        updatedConfiguration.put("resourcesDir", WORKING_DIR + "/../resources/");

        Optional<Integer> annotatorTimeLimitOpt =
                ParameterConvertionUtils.getAsInteger(params.get("annotatorTimeLimit"));
        annotatorTimeLimitOpt.ifPresent(it -> updatedConfiguration.put("annotatorTimeLimit", it));

        Optional<Integer> annotatorNumTimeoutToBanOpt =
                ParameterConvertionUtils.getAsInteger(params.get("numberOfAnnotatorTimeoutsToBan"));
        annotatorNumTimeoutToBanOpt.ifPresent(it -> updatedConfiguration.put("numberOfAnnotatorTimeoutsToBan", it));

        // Single-value-based ML configs keep only the highest-scored chunks.
        updatedConfiguration.put("keepOnlyHighestScoredChunks", mlConfig.isSingleValueBased());
        updatedConfiguration.put("normalizeScore", mlConfig.isNormalizeScore());
        updatedConfiguration.put("classifierJarPath", getClassifierJarPath());
        updatedConfiguration.put("checkerModelFolder", getCheckerModelFolderPath());
        updatedConfiguration.put("applyCheckerModelOnExecution", applyCheckerModel);
        // Put even when absent from params, in which case the JSON gets a null value.
        updatedConfiguration.put("sequenceOfOutcomeProcessorClassName",
                params.get("sequenceOfOutcomeProcessorClassName"));

        Optional<Integer> feTimeLimit =
                ParameterConvertionUtils.getAsInteger(params.get("featureExtractorTimeLimit"));
        feTimeLimit.ifPresent(it -> updatedConfiguration.put("featureExtractorTimeLimit", it));

        Optional<Integer> feNumTimeoutToBan =
                ParameterConvertionUtils.getAsInteger(params.get("numberOfFeatureExtractorTimeoutsToBan"));
        feNumTimeoutToBan.ifPresent(it -> updatedConfiguration.put("numberOfFeatureExtractorTimeoutsToBan", it));

        // Missing or unconvertible values count as false.
        final boolean logFePerformanceStats =
                ParameterConvertionUtils.getAsBoolean(params.get("logFePerformanceStatistics"), false);
        updatedConfiguration.put("logFePerformanceStatistics", logFePerformanceStats);

        // Comes from the injected @Parameter field, not from the params map, and may be null.
        updatedConfiguration.put("featureAdapterClassName", featureAdapter);

        return updatedConfiguration;
    }

    /**
     * For fieldId "f1" this yields "${workingDir}/f1/model/model.jar".
     */
    private String getClassifierJarPath() {
        return getSubModelWorkingDir() + "model/" + "model.jar";
    }

    /**
     * For fieldId "f1" this yields "${workingDir}/f1/checker-model/".
     */
    private String getCheckerModelFolderPath() {
        return getSubModelWorkingDir() + "checker-model" + "/";
    }

    /**
     * A missing fieldId is concatenated as the text "null".
     */
    private String getSubModelWorkingDir() {
        return WORKING_DIR + "/" + params.get("fieldId") + "/";
    }

    /**
     * Fluent builder for this task's parameters; every setter returns the same Descriptor for
     * chaining.
     */
    public static class Descriptor extends TaskDescriptor<IeExtractionPipelineParameterWriterTask> {

        public Descriptor() {
            super(IeExtractionPipelineParameterWriterTask.class);
        }

        /**
         * Null values add no parameter at all, so the task later finds the key absent; other
         * values are stored as strings, e.g. 30 becomes "30".
         */
        public Descriptor addParam(String name, Integer value) {
            if (value == null) {
                return this;
            }
            return parameter(name, value.toString());
        }

        /**
         * Overridden only to narrow the return type so chained calls stay on Descriptor.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public Descriptor sequenceOfOutcomePostProcessor(String sequenceOfOutcomePostProcessor) {
            return parameter("sequenceOfOutcomeProcessorClassName", sequenceOfOutcomePostProcessor);
        }

        public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            return addParam("featureExtractorTimeLimit", featureExtractorTimeLimit);
        }

        public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            return addParam("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
        }

        public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            return addParam("annotatorTimeLimit", annotatorTimeLimit);
        }

        public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            return addParam("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        }

        public Descriptor checkerModelFolder(String checkerModelFolder) {
            return parameter("checkerModelFolder", checkerModelFolder);
        }

        /**
         * Sets experimentConfigurationFile, the path that execute() writes the JSON to.
         */
        public Descriptor configPath(String configPath) {
            return parameter(PARAM_EXPERIMENT_CONFIGURATION_FILE, configPath);
        }

        public Descriptor featureAdapter(String featureAdapter) {
            return parameter(PARAM_FEATURE_ADAPTER, featureAdapter);
        }
    }
}
