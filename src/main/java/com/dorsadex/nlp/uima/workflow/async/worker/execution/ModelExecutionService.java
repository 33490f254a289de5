/*
 * Under the "execute" profile, keeps one initialized processor per model directory for the bean's
 * lifetime. Each processor is built on first request, and at shutdown the lifecycle destroy runs
 * for every one of them.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"execute"})
public class ModelExecutionService extends BaseModelExecutionService {

    // Entries are only added, never removed, until destroy runs at shutdown.
    private Map<String, ExtractionDocumentProcessor> processors = new HashMap<>();

    @Override
    protected ExtractionDocumentProcessor getExtractionDocumentProcessor(String targetModelDir,
                                                                         Map<String, Object> parameters) {
        ExtractionDocumentProcessor processor = processors.get(targetModelDir);
        // If initialization throws, nothing is stored, so the next request for that directory
        // tries again.
        if (processor == null) {
            processor = initializeExtractionDocumentProcessor(parameters, Paths.get(targetModelDir));
            processors.put(targetModelDir, processor);
        }
        return processor;
    }

    @PreDestroy
    public void destroy() {
        processors.values().forEach(processor ->
                LifecycleEventExecutor.getInstance().executeDestroy(processor));
    }

}
