/*
 * Builds the production extraction pipeline for a single/multi classification model and writes it
 * to pipeline-AE.xml. Before that, it copies the experiment configuration into the output folder
 * as config/parameters.json. execute reads the experiment configuration through
 * ModelConfigurationUtils and takes the feature extractor list from it. It then lets
 * LanguageModelUtil fill contexts and builds a fresh parameter map for ExtractPipelineBuilder. All
 * working paths in that map hang off the "${workingDir}/" placeholder.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.io.Files;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline.ExtractPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleMultiCreateProductionExtractPipelineTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;

    @Parameter("postProcessors")
    private String processorsData;

    @Parameter("fields")
    private String fieldsJson;

    @Parameter("featureExtractorTimeLimit")
    private Integer featureExtractorTimeLimit;

    @Parameter("numberOfFeatureExtractorTimeoutsToBan")
    private Integer numberOfFeatureExtractorTimeoutsToBan;

    @Parameter("annotatorTimeLimit")
    private Integer annotatorTimeLimit;

    @Parameter("numberOfAnnotatorTimeoutsToBan")
    private Integer numberOfAnnotatorTimeoutsToBan;

    @Parameter("experimentConfigurationPath")
    private String experimentConfigFilePath;


    @Override
    public void execute() {

        try {
            // The trailing slash lets the paths below be joined directly: "${workingDir}/model/",
            // "${workingDir}/languageModel/", "${workingDir}/config/parameters.json" and
            // "${workingDir}/../resources/".
            String workingDir = "${workingDir}/";
            String modelFolder = workingDir + "model/";
            String languageModelFolder = workingDir + "languageModel/";
            String parametersJsonSubPath = "config/parameters.json";
            String parametersJson = workingDir + parametersJsonSubPath;
            String resourcesPath = workingDir + "../resources/";

            String experimentId = (String) params.get("bestExperiment");
            String hyperModelClass = (String) params.get("hyperModelClass");
            Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
            // The configuration must hold a Class under this key. A missing entry or a value of
            // another type fails here and is rethrown as SdkException.
            Class<?> featureClass = (Class) configuration.get("featureExtractorAnnotatorClass");

            List<FeatureExtractor> extractors = ModelConfigurationUtils.getFeatureExtractorList(configuration);
            // Runs before the extractors are serialized into extractorsJson below, so any change
            // it makes to them is carried into the pipeline parameters.
            LanguageModelUtil.fillConfigContextsIfNotSet(params, extractors);
            String experimentConfigurationPath = (String) params.get("experimentConfigurationPath");

            // The sub-path is appended without a separator, so outputFolder must end with one. For
            // example, "/out/" gives "/out/config/parameters.json".
            String outputParametersJson = outputFolder + parametersJsonSubPath;
            // The copy happens before the pipeline is built, so a failed copy aborts the task
            // before pipeline-AE.xml is touched.
            saveExperimentConfigurationToModelFolder(outputParametersJson, experimentConfigurationPath);

            // A fresh map rather than a copy of params, so only the keys put here reach
            // ExtractPipelineBuilder. The four timeout values may be null when they are not set.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("extractorClass", featureClass.getName());
            parameters.put("extractorsJson", JsonSerializationUtil.writeObjectToString(extractors));
            // Passed as the string "false", not as a Boolean.
            parameters.put("isTraining", "false");
            parameters.put("languageModelFolder", languageModelFolder);
            parameters.put("hyperModelClass", hyperModelClass);
            parameters.put("postProcessors", processorsData);
            parameters.put("experimentId", experimentId);
            parameters.put("workingDir", workingDir);
            parameters.put("modelFolder", modelFolder);
            parameters.put("fields", fieldsJson);
            parameters.put("experimentConfigurationPath", params.get("experimentConfigurationPath"));
            parameters.put("hpoId", params.get("hpoId"));
            parameters.put("parametersJson", parametersJson);
            parameters.put("resourcesDir", resourcesPath);

            parameters.put("featureExtractorTimeLimit", featureExtractorTimeLimit);
            parameters.put("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
            parameters.put("annotatorTimeLimit", annotatorTimeLimit);
            parameters.put("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);

            IPipeline pipeline = new ExtractPipelineBuilder().buildPipeline(parameters);
            File outputFile = new File(outputFolder, "pipeline-AE.xml");
            // Any earlier pipeline-AE.xml is removed and an empty file created, so the written XML
            // fully replaces it.
            FileUtils.deleteFileIfExists(outputFile);
            Files.createParentDirs(outputFile);
            outputFile.createNewFile();

            try (BufferedWriter writer = Files.newWriter(outputFile, StandardCharsets.UTF_8)) {
                pipeline.getPipeline().toXML(writer);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Copies the file byte for byte, replacing any existing destination. A missing source file
     * raises an IOException, which execute wraps in SdkException.
     */
    private void saveExperimentConfigurationToModelFolder(String outputParametersJson, String experimentConfigurationPath) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(new File(experimentConfigurationPath), new File(outputParametersJson));
    }

    /**
     * Each setter stores its value and returns this, so calls can be chained.
     */
    public static class Descriptor extends TaskDescriptor<SingleMultiCreateProductionExtractPipelineTask> {
        public Descriptor() {
            super(SingleMultiCreateProductionExtractPipelineTask.class);
        }

        /**
         * Stores "experimentId", while execute reads the experiment id from the "bestExperiment"
         * parameter.
         */
        public Descriptor experimentId(String experimentId) {
            parameter("experimentId", experimentId);
            return this;
        }

        public Descriptor outputFolder(String outputFolder) {
            parameter(PARAM_OUTPUT_FOLDER, outputFolder);
            return this;
        }

        public Descriptor processorsData(String processorsData) {
            parameter("postProcessors", processorsData);
            return this;
        }
        public Descriptor fieldsJson(String fieldsJson) {
            parameter("fields", fieldsJson);
            return this;
        }

        public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            parameter("featureExtractorTimeLimit", featureExtractorTimeLimit);
            return this;
        }

        public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            parameter("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
            return this;
        }

        public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            parameter("annotatorTimeLimit", annotatorTimeLimit);
            return this;
        }

        public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            parameter("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
            return this;
        }

        /**
         * Stored under "experimentConfigurationPath", the key execute reads from params both for
         * the copy source and for the pipeline parameters.
         */
        public Descriptor experimentConfigurationFilePath(String experimentConfigFilePath) {
            parameter("experimentConfigurationPath", experimentConfigFilePath);
            return this;
        }
    }
}
