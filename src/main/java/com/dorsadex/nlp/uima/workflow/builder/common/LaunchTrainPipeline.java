/*
 * Builds a one-component training pipeline. A single-CAS reader feeds a train launcher that writes
 * to the model folder. The launcher's algorithm arguments come from the experiment configuration
 * and switch to the evaluation set when eval mode is on.
 */
package com.dorsadex.nlp.uima.workflow.builder.common;

import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.train.SingleCasTrainLauncher;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Deprecated
public class LaunchTrainPipeline implements IPipelineBuilder {

    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String IS_EVAL_MODE = "isEvalMode";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        String modelFolder = (String) params.get(PARAM_MODEL_FOLDER);
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

        List<String> algorithmParameters = getAlgorithmParameters(params, configuration);

        CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Train");
        pipeline.setCollectionReader(SingleCasReader.getReaderDescription());
        pipeline.addComponent("TrainLauncher",
                SingleCasTrainLauncher.getDescription(modelFolder, algorithmParameters.toArray(new String[algorithmParameters.size()])));
        return pipeline;
    }

    @SuppressWarnings("unchecked")
	private List<String> getAlgorithmParameters(Map<String, Object> params, Map<String, Object> configuration) {
        // The flag must be stored as a String, or the cast fails. Only the exact text "true"
        // enables eval mode, so "TRUE" does not.
        String isEvalMode = (String) params.getOrDefault(IS_EVAL_MODE, "false");
        
        // Eval mode uses evalTrainingArguments only when that key exists. Otherwise it falls
        // through to the normal arguments.
        if ("true".equals(isEvalMode) && configuration.containsKey("evalTrainingArguments"))
        	return (List<String>) configuration.get("evalTrainingArguments");
        
		// A missing trainingArguments key yields an empty list, so the launcher then receives no
		// algorithm arguments.
		return (List<String>) configuration
				.getOrDefault("trainingArguments", Collections.emptyList());
    }

}
