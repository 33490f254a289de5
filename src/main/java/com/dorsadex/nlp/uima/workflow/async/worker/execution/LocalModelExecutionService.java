/*
 * Serves execution under the "rest-execution-local" profile, taking processors from a shared cache
 * keyed by model directory. Each pipeline run is bracketed by requestStarted and requestFinished
 * on that cache.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.dorsadex.nlp.uima.workflow.util.LocalExtractionDocumentProcessorCache;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;

import java.nio.file.Paths;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"rest-execution-local"})
public class LocalModelExecutionService extends BaseModelExecutionService {

    @Autowired
    private LocalExtractionDocumentProcessorCache documentProcessorCache;

    @Override
    public String executePipeline(ExecutionRequest executionRequest, String trainedModelDir) {
        // Marks the request as running, so a processor evicted meanwhile is not destroyed in use.
        documentProcessorCache.requestStarted();
        try {
            return super.executePipeline(executionRequest, trainedModelDir);
        } finally {
            documentProcessorCache.requestFinished();
        }
    }

    @Override
    protected ExtractionDocumentProcessor getExtractionDocumentProcessor(String trainedModelDir, Map<String, Object> parameters) {
        // The key is the directory after any sub-model redirection, so each sub-model gets its own
        // entry; on a miss, the supplier builds the processor through
        // initializeExtractionDocumentProcessor.
        return documentProcessorCache.loadProcessor(trainedModelDir,
                () -> initializeExtractionDocumentProcessor(parameters, Paths.get(trainedModelDir)));
    }

}
