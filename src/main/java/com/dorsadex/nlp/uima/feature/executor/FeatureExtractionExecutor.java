package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Defines how feature extractors are invoked per document
 */
public interface FeatureExtractionExecutor {

    /**
     * Initializes feature executor with extractors, configuration parameters, cache builder and specific class of annotations.
     *
     * @param extractors      feature extractors
     * @param parameters      configuration parameters
     * @param cacheBuilder    cache builder, controls caching of documents
     * @param annotationClass specific class of annotations
     */
    void init(List<? extends FeatureExtractor> extractors, Map<String, Object> parameters,
              CacheBuilder cacheBuilder, Class<? extends Annotation> annotationClass);

    /**
     * Called once in the beginning of the document processing.
     *
     * @param document        currently processing document
     * @param annotationClass specific class of annotations
     */
    void startDocument(UimaDocument document, Class<? extends Annotation> annotationClass);

    /**
     * Processes document. Invokes features extraction.
     *
     * @param document                currently processing document
     * @param allFocusAnnotations     annotations to process
     * @param featuresFromAnnotations callback for results of annotations processing
     */
    void extractFeatures(UimaDocument document, Collection<? extends Annotation> allFocusAnnotations,
                         Consumer<FocusFeatures> featuresFromAnnotations);

    /**
     * Called at the end of the document processing
     *
     * @param document currently processing document
     */
    void endDocument(UimaDocument document);

    /**
     * Destroys initialized resources, notifies extractors to destroy their resources
     */
    void destroy();
}
