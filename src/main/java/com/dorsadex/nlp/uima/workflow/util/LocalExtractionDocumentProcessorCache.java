package com.dorsadex.nlp.uima.workflow.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Cache which keeps extraction document processors (with trained model).
 * Processors evicted from the cache are destroyed once no request is running.
 */
@Profile("rest-execution-local")
@Service
public class LocalExtractionDocumentProcessorCache {

    /**
     * Keyed by the modelId passed to loadProcessor.
     */
    private Cache<String, ExtractionDocumentProcessor> modelPathToExtractionProcessor;

    /**
     * Evicted processors that a running request may still use, and the number of such requests.
     */
    private final List<ExtractionDocumentProcessor> evictedProcessors = new ArrayList<>();
    private int runningRequests;

    /**
     * The property must be set and non-negative. With 0, no processor is kept after loading.
     */
    @Autowired
    public LocalExtractionDocumentProcessorCache(@Value("${automl.service.execution.trained-models.count}")
                                                         Integer maxCountTrainedModels) {
        // When the count is exceeded, an entry is evicted and the listener keeps its processor until
        // requestFinished destroys it. The listener also runs on invalidation and replacement.
        this.modelPathToExtractionProcessor = CacheBuilder.newBuilder()
                .maximumSize(maxCountTrainedModels)
                .removalListener(notification -> {
                    // The value can be null, and destroyProcessor skips it.
                    ExtractionDocumentProcessor processor = (ExtractionDocumentProcessor) notification.getValue();
                    synchronized (this) {
                        evictedProcessors.add(processor);
                    }
                })
                .build();
    }

    public ExtractionDocumentProcessor loadProcessor(String modelId,
                                                     Callable<ExtractionDocumentProcessor> processorInitTask) {
        try {
            // Guava runs processorInitTask only when modelId is absent. Concurrent callers for the
            // same id wait for that one load. Checked failures arrive here as ExecutionException.
            return modelPathToExtractionProcessor.get(modelId, processorInitTask);
        } catch (ExecutionException e) {
            throw new SdkException("Extraction document processor cannot be initialized for modelId=" + modelId, e);
        }
    }

    /**
     * Called before a request loads its processor; requestFinished must follow.
     */
    public synchronized void requestStarted() {
        runningRequests++;
    }

    /**
     * When the last running request ends, the processors evicted meanwhile are destroyed.
     */
    public void requestFinished() {
        List<ExtractionDocumentProcessor> unused = new ArrayList<>();
        synchronized (this) {
            if (--runningRequests == 0) {
                unused.addAll(evictedProcessors);
                evictedProcessors.clear();
            }
        }
        unused.forEach(this::destroyProcessor);
    }

    @PreDestroy
    public void destroy() {
        // Entries are not invalidated, so the removal listener does not fire here and each
        // processor is destroyed directly.
        modelPathToExtractionProcessor.asMap().values().forEach(this::destroyProcessor);
        modelPathToExtractionProcessor.cleanUp();
        evictedProcessors.forEach(this::destroyProcessor);
    }


    private void destroyProcessor(ExtractionDocumentProcessor processor) {
        if (processor != null) {
            LifecycleEventExecutor.getInstance().executeDestroy(processor);
        }
    }

}
