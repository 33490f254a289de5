/*
 * Builds the execution parameters for a classification extraction run and writes them as JSON to
 * the path given by the "experimentConfigurationPath" param. It starts from the experiment
 * configuration derived from params. It then adds the Hypermodel class name, fixed
 * ${workingDir}-relative paths for the model, resources, classifier jar and language models, the
 * ML config's score normalisation flag, language model contexts, and the timeout limits and
 * post-processors set on this task. Descriptor sets those task parameters under the same names.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassificationExtractionParameterWriterTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_MODEL_FOLDER = "modelFolder";

    /**
     * The post-processor data is bound from, and written back under, the "postProcessors" name
     * rather than the field name.
     */
    @Parameter("postProcessors")
    private String processorsData;
    /**
     * The Integer limits stay null when not configured, and they are put into the output map as
     * they are.
     */
    @Parameter("featureExtractorTimeLimit")
    private Integer featureExtractorTimeLimit;
    @Parameter("numberOfFeatureExtractorTimeoutsToBan")
    private Integer numberOfFeatureExtractorTimeoutsToBan;
    @Parameter("annotatorTimeLimit")
    private Integer annotatorTimeLimit;
    @Parameter("numberOfAnnotatorTimeoutsToBan")
    private Integer numberOfAnnotatorTimeoutsToBan;

    @Override
    public void execute() {
        String experimentConfigurationPath = (String) params.get("experimentConfigurationPath");

        // The File is built before the try block, so a missing path param surfaces as
        // NullPointerException rather than SdkException.
        File outputFile = new File(experimentConfigurationPath);

        try {
            Map<String, Object> executionParams = getExperimentConfigurationWithExtractionParam();
            JsonSerializationUtil.writeObject(outputFile, executionParams);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private Map<String, Object> getExperimentConfigurationWithExtractionParam() throws Exception {
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
        IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);

        // These paths keep the literal ${workingDir} placeholder; nothing in this task resolves
        // it.
        String modelFolder = "${workingDir}/model/";
        String resourcesPath = "${workingDir}/../resources/";
        String classifierJarPath = "${workingDir}/model/model.jar";

        // Working on a copy leaves the configuration map untouched. Each put below overrides any
        // configuration key of the same name, for example "postProcessors".
        Map<String, Object> executionParams = new HashMap<>(configuration);
        executionParams.put("hyperModelClass", Hypermodel.class.getName());
        executionParams.put("annotatorTimeLimit", annotatorTimeLimit);
        executionParams.put("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        executionParams.put("resourcesDir", resourcesPath);
        // Extractors are read from the original configuration, but contexts are filled into
        // executionParams. The puts that follow come later, so they override any key this call
        // sets with the same name.
        List<FeatureExtractor<?>> extractors = ModelConfigurationUtils.getFeatureExtractorList(configuration);
        LanguageModelUtil.fillConfigContextsIfNotSet(executionParams, extractors);
        executionParams.put("classifierJarPath", classifierJarPath);
        executionParams.put("normalizeScore", mlConfig.isNormalizeScore());
        executionParams.put("languageModelFolder", "${workingDir}/languageModel/");
        executionParams.put("postProcessors", processorsData);
        executionParams.put("modelFolder", modelFolder);
        executionParams.put("featureExtractorTimeLimit", featureExtractorTimeLimit);
        executionParams.put("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
        return executionParams;
    }

    /**
     * Public fluent descriptor; each setter records one task parameter and returns this for
     * chaining.
     */
    public static class Descriptor extends TaskDescriptor<ClassificationExtractionParameterWriterTask> {

        public Descriptor() {
            super(ClassificationExtractionParameterWriterTask.class);
        }

        public Descriptor processorsData(String processorsData) {
            this.parameter("postProcessors", processorsData);
            return this;
        }

        public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            this.parameter("featureExtractorTimeLimit", featureExtractorTimeLimit);
            return this;
        }

        public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            this.parameter("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
            return this;
        }

        public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            this.parameter("annotatorTimeLimit", annotatorTimeLimit);
            return this;
        }

        public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            this.parameter("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
            return this;
        }
    }
}
