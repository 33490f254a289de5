/*
 * Lifecycle contract for running feature extractors over AutoML documents. init is called once
 * with the extractors, cache builder and focus type. Then, for each document, startDocument,
 * extractFeatures for its focus elements and endDocument run in that order. Results leave through
 * the Consumer as AutoMLFocusFeatures rather than as a return value.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Defines how feature extractors are invoked on the elements of an AutoML document.
 */
public interface AutoMLFeatureExtractionExecutor {

    /**
     * Initializes the executor with its extractors, the cache builder and the focus element type.
     */
    void init(List<? extends FeatureExtractor> extractors, CacheBuilder cacheBuilder, Class<? extends Element> focusElementType);

    /**
     * Called once at the beginning of each document.
     */
    void startDocument(Document document, Class<? extends Element> focusElementType);

    /**
     * Extracts the features of every focus element and hands them to the processor.
     */
    void extractFeatures(Document document, Collection<? extends Element> focusElements, Consumer<AutoMLFocusFeatures> processor);

    /**
     * Called once at the end of each document.
     */
    void endDocument(Document document);

    void destroy();
}
