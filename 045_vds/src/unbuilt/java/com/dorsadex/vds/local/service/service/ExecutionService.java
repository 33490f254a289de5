/*
 * Turns an AutoML execution request for a model into the local worker's request type and runs it
 * through the local pipeline. The request document is copied across. The parameters map is carried
 * over with its output folder converted to a Path. The model class name read from the model
 * description is added under hyperModelClass. The pipeline writes into the per-model output
 * directory from the path configuration, and its string result is returned unchanged.
 */
package com.dorsadex.vds.local.service.service;

import com.dorsadex.nlp.uima.workflow.async.worker.execution.LocalModelExecutionService;
import com.dorsadex.spa.automl.model.request.ExecutionRequest;
import com.dorsadex.vds.util.PathConfiguration;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RestExecutionLocalProfile
@Service
public class ExecutionService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String HYPER_MODEL_CLASS = "hyperModelClass";
    private static final String OUTPUT_FOLDER = "outputFolder";
    @Autowired
    private LocalModelExecutionService localModelExecutionService;
    @Autowired
    private ModelDescriptionService modelDescriptionService;
    @Autowired
    private PathConfiguration pathConfiguration;

    public String execute(String modelId, ExecutionRequest request) {
        logger.info("Handle new execution request for model id {}", modelId);
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest localRequest = toLocalRequest(request);
        String modelClassName = modelDescriptionService.getModelClassName();
        // This is set after conversion, so any hyperModelClass the caller sent is overwritten by
        // the described model class.
        localRequest.getParameters().put(HYPER_MODEL_CLASS, modelClassName);
        Path outputDir = pathConfiguration.getOutputDir(modelId);
        return localModelExecutionService.executePipeline(localRequest, outputDir.toString());
    }

    private static com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest toLocalRequest(ExecutionRequest request) {
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest localRequest =
                new com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest();
        localRequest.setDocument(request.getDocument());
        Map parameters = request.getParameters();
        // A string such as /data/out becomes Paths.get("/data/out"), and a value that is not a
        // String fails the cast. The map taken from the incoming request is changed in place.
        if (parameters.containsKey(OUTPUT_FOLDER)) {
            parameters.put(OUTPUT_FOLDER, Paths.get((String) parameters.get(OUTPUT_FOLDER)));
        }
        localRequest.setParameters(parameters);
        return localRequest;
    }
}
