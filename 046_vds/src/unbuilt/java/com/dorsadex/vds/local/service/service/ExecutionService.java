/*
 * Runs a model pipeline locally for one REST execution request. execute converts the request into
 * the worker's request type, adds the model class name taken from the loaded model description,
 * picks the output directory for the model id, and passes both to LocalModelExecutionService,
 * returning its string result unchanged.
 */
package com.dorsadex.vds.local.service.service;

import com.dorsadex.nlp.uima.workflow.async.worker.execution.LocalModelExecutionService;
import com.dorsadex.spa.automl.model.request.ExecutionRequest;
import com.dorsadex.vds.util.PathConfiguration;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RestExecutionLocalProfile
@Service
public class ExecutionService {

    @Autowired
    private LocalModelExecutionService localModelExecutionService;

    @Autowired
    private ModelDescriptionService modelDescriptionService;

    @Autowired
    private PathConfiguration pathConfiguration;

    public String execute(String modelId, ExecutionRequest request) {
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest workerRequest = toWorkerRequest(request);

        // The class comes from the single description loaded at start-up, so modelId only selects
        // the output directory, not which model runs.
        String clazz = modelDescriptionService.getModelClass().getName();
        workerRequest.getParameters().put("hyperModelClass", clazz);

        Path outputDir = pathConfiguration.getOutputDir(modelId);

        return localModelExecutionService.executePipeline(workerRequest, outputDir.toString());
    }

    /**
     * Moves only the document and the parameters across, so no other request field reaches the
     * worker.
     */
    private static com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest toWorkerRequest(ExecutionRequest request) {
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest workerRequest = new com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest();
        workerRequest.setDocument(request.getDocument());
        workerRequest.setParameters(request.getParameters());
        return workerRequest;
    }
}
