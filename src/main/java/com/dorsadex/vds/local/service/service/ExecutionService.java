/*
 * Runs the packaged model on one document. The incoming request is copied into the pipeline's own
 * ExecutionRequest type, tagged with the model class named in the model description, and executed
 * with a per-model output directory from PathConfiguration. Whatever string the pipeline returns
 * goes straight back to the caller.
 */
package com.dorsadex.vds.local.service.service;

import com.dorsadex.nlp.uima.workflow.async.worker.execution.LocalModelExecutionService;
import com.dorsadex.spa.automl.model.request.ExecutionRequest;
import com.dorsadex.vds.util.PathConfiguration;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RestExecutionLocalProfile
@Service
public class ExecutionService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Autowired
    private LocalModelExecutionService localModelExecutionService;
    @Autowired
    private ModelDescriptionService modelDescriptionService;
    @Autowired
    private PathConfiguration pathConfiguration;

    /**
     * modelId only picks the output directory and appears in the log; the class that runs always
     * comes from the single model description.
     */
    public String execute(String modelId, ExecutionRequest executionRequest) {
        logger.info("Handle new execution request for model id {}", modelId);
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest pipelineRequest = toPipelineRequest(executionRequest);
        Class modelClass = modelDescriptionService.getModelClass();
        // Hands the pipeline the fully qualified class name under hyperModelClass; getModelClass
        // resolves the class by name again on each call.
        pipelineRequest.getParameters().put("hyperModelClass", modelClass.getName());
        Path outputDir = pathConfiguration.getOutputDir(modelId);
        return localModelExecutionService.executePipeline(pipelineRequest, outputDir.toString());
    }

    /**
     * Only the document and the parameters are carried across to the pipeline request.
     */
    private static com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest toPipelineRequest(ExecutionRequest request) {
        com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest pipelineRequest = new com.dorsadex.nlp.uima.workflow.async.worker.execution.ExecutionRequest();
        pipelineRequest.setDocument(request.getDocument());
        pipelineRequest.setParameters(request.getParameters());
        return pipelineRequest;
    }
}
