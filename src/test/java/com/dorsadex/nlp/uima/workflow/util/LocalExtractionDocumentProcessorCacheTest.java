/*
 * Checks that a processor cache built with 0 keeps a loaded processor alive while the request that
 * loaded it is open, and destroys it when that request finishes.
 */
package com.dorsadex.nlp.uima.workflow.util;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;

import org.junit.Test;

public class LocalExtractionDocumentProcessorCacheTest {

    /**
     * Counts calls to its OnDestroy method, so the test can see when and how often the cache
     * destroys it.
     */
    public static class CountingProcessor implements ExtractionDocumentProcessor {
        int destroyed;

        @Override
        public String process(DocumentDefinition document) {
            return "";
        }

        @OnDestroy
        public void destroy() {
            destroyed++;
        }
    }

    @Test
    public void evictedProcessorIsDestroyedAfterTheRequestUsingIt() {
        LocalExtractionDocumentProcessorCache cache = new LocalExtractionDocumentProcessorCache(0);
        cache.requestStarted();
        CountingProcessor processor = (CountingProcessor) cache.loadProcessor("model", CountingProcessor::new);
        // The request that loaded the processor is still open, so it must not be destroyed yet.
        assertEquals(0, processor.destroyed);
        cache.requestFinished();
        // Finishing the request runs the destroy hook exactly once.
        assertEquals(1, processor.destroyed);
    }
}
