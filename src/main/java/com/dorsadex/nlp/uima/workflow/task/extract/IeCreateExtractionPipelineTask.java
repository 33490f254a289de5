/*
 * Builds a production feature-extraction pipeline with FeatureExtractionBuilder and writes its XML
 * to pipeline-AE.xml. execute picks the output folder, falling back to one derived from
 * workingFolder. getExtractParams copies all task params and overlays fixed folder paths based on
 * the ${workingDir} placeholder, the PRODUCTION mode and egid. The nested Descriptor stores these
 * parameters, skipping null integer settings.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.io.Files;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionBuilder;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IeCreateExtractionPipelineTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_EGID = "egid";

    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;
    @Parameter(PARAM_EGID)
    private String egid;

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

        try {
            // Without an explicit folder, "output/model" is appended with no separator. For
            // example, workingFolder "/jobs/42/" gives "/jobs/42/output/model", so workingFolder
            // must end with a slash.
            String outputFolder = this.outputFolder != null ? this.outputFolder :
                    params.get("workingFolder") + "output/model";

            String experimentWorkingDir = "${workingDir}";

            Map<String, Object> extractParams = getExtractParams(outputFolder, experimentWorkingDir);

            // Instantiates the builder by reflection. Instantiation errors are caught below and
            // wrapped in SdkException.
            IPipeline extractPipeline =
                    FeatureExtractionBuilder.class.newInstance().buildPipeline(extractParams);
            File outputFile = new File(outputFolder, "pipeline-AE.xml");
            Files.createParentDirs(outputFile);

            // Any existing file is deleted and recreated empty before writing, so the XML fully
            // replaces earlier output.
            FileUtils.deleteFileIfExists(outputFile);
            outputFile.createNewFile();

            try (BufferedWriter writer = Files.newWriter(outputFile, StandardCharsets.UTF_8)) {
                extractPipeline.getPipeline().toXML(writer);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Copies params so the task's own map is left untouched. Each put then overrides any
     * same-named entry. For example, feConfigFolder becomes "${workingDir}/config/", while
     * resourcesDir has no slash after the placeholder: "${workingDir}../../resources/".
     */
    private Map<String, Object> getExtractParams(String outputFolder, String experimentWorkingDir) {
        Map<String, Object> extractParams = new HashMap<>(params);

        extractParams.put("checkerModelFolder", experimentWorkingDir + "/" + "checker-model" + "/");
        extractParams.put("feConfigFolder", experimentWorkingDir + "/config/");
        extractParams.put("modelFolder", experimentWorkingDir + "/model/");
        extractParams.put("multiDicPath", outputFolder + "/dictionaries/");
        extractParams.put("mode", PipelineType.PRODUCTION.name());
        extractParams.put("egid", egid);
        extractParams.put("resourcesDir", experimentWorkingDir + "../../resources/");
        return extractParams;
    }


    public static class Descriptor extends TaskDescriptor<IeCreateExtractionPipelineTask> {
        public Descriptor() {
            super(IeCreateExtractionPipelineTask.class);
        }

        /**
         * A null value leaves the parameter unset. Any other value is stored as a string, so 30 is
         * stored as "30".
         */
        public Descriptor addParam(String paramName, Integer param){
            if (param == null) {
                return this;
            }
            return parameter(paramName, param.toString());
        }

        @Override
        public IeCreateExtractionPipelineTask.Descriptor parameter(String name, Object value) {
            return (IeCreateExtractionPipelineTask.Descriptor) super.parameter(name, value);
        }

        public IeCreateExtractionPipelineTask.Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }

        public IeCreateExtractionPipelineTask.Descriptor egid(String egid) {
            return parameter(PARAM_EGID, egid);
        }

        public IeCreateExtractionPipelineTask.Descriptor sequenceOfOutcomePostProcessor(String sequenceOfOutcomePostProcessor) {
            return parameter("sequenceOfOutcomeProcessorClassName", sequenceOfOutcomePostProcessor);
        }

        public IeCreateExtractionPipelineTask.Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
            return addParam("featureExtractorTimeLimit", featureExtractorTimeLimit);
        }

        public IeCreateExtractionPipelineTask.Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
            return addParam("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
        }

        public IeCreateExtractionPipelineTask.Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
            return addParam("annotatorTimeLimit", annotatorTimeLimit);
        }

        public IeCreateExtractionPipelineTask.Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
            return addParam("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
        }

        public IeCreateExtractionPipelineTask.Descriptor checkerModelFolder(String checkerModelFolder) {
            return parameter("checkerModelFolder", checkerModelFolder);
        }
    };
}
