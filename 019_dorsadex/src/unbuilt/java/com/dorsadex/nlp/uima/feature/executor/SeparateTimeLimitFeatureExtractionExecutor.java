/*
 * Runs the configured feature extractors under a time limit through a TimeLimitComponentExecutor,
 * which is built in init. The expected order of calls is init, then startDocument, extractFeatures
 * and endDocument for each document, and destroy at the end. Each loop takes extractors from
 * controller.poll until none is left. A success is reported through onCompleted. An exception is
 * logged and reported through onError, so one failing extractor does not stop the others. For each
 * focus annotation, the extracted features are converted to cleartk features and handed to the
 * caller's consumer as a FocusFeatures.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.nlp.uima.fe.adapter.TransformableFeatureWrapper;
import com.dorsadex.nlp.uima.util.statistics.ComponentStatistics;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentController;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor that limits extractors to process document in separate thread with specified time limit
 */
public class SeparateTimeLimitFeatureExtractionExecutor implements FeatureExtractionExecutor {
    /**
     * This default applies unless setNumOfTimeoutsToBan is called before init.
     */
    private static final int DEFAULT_NUM_TIMEOUTS_TO_BAN = 3;

    private static final Logger logger = LoggerFactory.getLogger(SeparateTimeLimitFeatureExtractionExecutor.class);

    /**
     * The lifecycle executor comes from getInstance, and it runs the init, document start,
     * document complete and destroy hooks for the extractors.
     */
    private final LifecycleEventExecutor featureExtractionLifecycleExecutor = LifecycleEventExecutor.getInstance();

    private long feTimeout;
    private int numOfTimeoutsToBan = DEFAULT_NUM_TIMEOUTS_TO_BAN;

    private List<? extends FeatureExtractor> extractors;
    private TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;

    private boolean logStatistics;
    private boolean interruptOnTimeout;

    /**
     * Constructor
     *
     * @param duration timeout duration
     * @param unit     timeout unit
     */
    public SeparateTimeLimitFeatureExtractionExecutor(long duration, TimeUnit unit) {
        // The timeout is stored in milliseconds, so 2 seconds becomes 2000. TimeUnit.convert
        // truncates, so 1500 microseconds becomes 1.
        this.feTimeout = TimeUnit.MILLISECONDS.convert(duration, unit);
    }

    @Override
    public void init(List<? extends FeatureExtractor> extractors, Map<String, Object> parameters,
                     CacheBuilder cacheBuilder, Class<? extends Annotation> annotationClass) {
        this.extractors = extractors;
        final Class<? extends UimaElement> elementType = UimaElementFactory.getInstance().findElementType(annotationClass);
        featureExtractionLifecycleExecutor.executeInit(extractors, parameters, cacheBuilder, elementType);
        // The builder reads numOfTimeoutsToBan, interruptOnTimeout and logStatistics at this
        // point. Setter calls made after init do not reach the component executor. feTimeout is
        // passed as the check period.
        this.componentExecutor = new TimeLimitComponentExecutor.Builder<FeatureExtractor>(this.extractors)
                .checkPeriod(feTimeout, TimeUnit.MILLISECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .logStatistics(logStatistics)
                .build();
    }

    @Override
    public void startDocument(UimaDocument document, Class<? extends Annotation> annotationClass) {
        final Class<? extends UimaElement> elementType = UimaElementFactory.getInstance().findElementType(annotationClass);

        // Each extractor receives the document start hook once, inside the time-limited executor.
        componentExecutor.execute(controller -> {
            Optional<FeatureExtractor> extractorOpt = controller.poll();
            while (extractorOpt.isPresent()) {
                final FeatureExtractor extractor = (FeatureExtractor) extractorOpt.get();
                // invoke onDocument
                try {
                    featureExtractionLifecycleExecutor.executeOnDocumentStart(extractor, document, elementType,
                            annotationClass);
                    controller.onCompleted(extractor, ComponentStatistics.Method.FE_ON_START);
                } catch (Exception e) {
                    logger.error("Error during on document start {} extractor {}", document.getId(), extractor, e);
                    controller.onError(extractor);
                }
                extractorOpt = controller.poll();
            }
        });
    }

    @Override
    public void extractFeatures(UimaDocument document, Collection<? extends Annotation> allFocusAnnotations,
                                Consumer<FocusFeatures> featuresFromAnnotations) {
        // Annotations are copied into a list, and each one is removed only after its extraction
        // finishes without an interrupt. The annotation still being processed therefore stays at
        // the head of the list.
        final LinkedList<Annotation> remainingAnnotations = new LinkedList<>(allFocusAnnotations);

        // processing annotations one by one
        componentExecutor.execute((TimeLimitComponentController<FeatureExtractor> controller) -> {
            // startOver is called before the first annotation and again after each one, so every
            // annotation's poll loop begins after a startOver.
            controller.startOver();
            Annotation nextAnnotation = remainingAnnotations.peek();
            while (nextAnnotation != null) {
                final FocusFeatures features = extractAnnotationFeatures(document, controller, nextAnnotation);
                // If the thread was interrupted during extraction, the lambda returns without
                // removing the annotation and without passing its features to the consumer, so
                // that partial result is dropped.
                if (Thread.currentThread().isInterrupted()) return;
                // process watches reset
                remainingAnnotations.poll();
                controller.startOver();
                // send results to external caller
                featuresFromAnnotations.accept(features);
                // prepare for the next annotation
                nextAnnotation = remainingAnnotations.peek();
            }
        });
    }

    @Override
    public void endDocument(UimaDocument document) {
        // finish all pending features processing
        componentExecutor.onDocumentCompleted();

        // invoke documentComplete
        featureExtractionLifecycleExecutor.executeOnDocumentComplete(extractors);

        // The document cache is cleared only after the extractors have been told that the document
        // is complete.
        document.cleanCache();
    }

    @Override
    public void destroy() {
        // The extractors' destroy hooks run before the component executor is destroyed.
        featureExtractionLifecycleExecutor.executeDestroy(extractors);
        componentExecutor.destroy();
    }

    /**
     * Number of extractor timeouts before it is ignored
     *
     * @param numOfTimeoutsToBan timeouts number
     * @return SeparateTimeLimitFeatureExtractionExecutor
     */
    public SeparateTimeLimitFeatureExtractionExecutor setNumOfTimeoutsToBan(int numOfTimeoutsToBan) {
        // This takes effect only if it is called before init, because init passes the value to the
        // builder. The same holds for the other two setters.
        this.numOfTimeoutsToBan = numOfTimeoutsToBan;
        return this;
    }

    /**
     * If true, statistics in component executor is logged.
     *
     * @param logStatistics set true if want to log statistics
     * @return SeparateTimeLimitFeatureExtractionExecutor
     */
    public SeparateTimeLimitFeatureExtractionExecutor setLogStatistics(boolean logStatistics) {
        this.logStatistics = logStatistics;
        return this;
    }

    /**
     * If true, interrupts Feature Extractor thread in executor when timeout occurred
     *
     * @param interruptOnTimeout set true if interrupt needed
     * @return SeparateTimeLimitFeatureExtractionExecutor
     */
    public SeparateTimeLimitFeatureExtractionExecutor setInterruptOnTimeout(boolean interruptOnTimeout) {
        this.interruptOnTimeout = interruptOnTimeout;
        return this;
    }

    /**
     * This reads the count from the controller of the component executor, so init must have run
     * first.
     */
    protected int getTimeouts(FeatureExtractor extractor) {
        return componentExecutor.getController().getTimedOutCount(extractor);
    }

    /**
     * Runs every extractor that poll returns against the focus element found for the annotation.
     * If an extractor fails, its entry is simply missing, so the returned FocusFeatures may be
     * partial.
     */
    private FocusFeatures extractAnnotationFeatures(UimaDocument document,
                                                    TimeLimitComponentController<FeatureExtractor> controller,
                                                    Annotation annotation) {
        final UimaElement focusElement = document.findElementByAnnotation(annotation);
        FocusFeatures features = new FocusFeatures(annotation);

        Optional<FeatureExtractor> extractorOpt = controller.poll();
        // extract features if possible
        while (extractorOpt.isPresent()) {
            FeatureExtractor featureExtractor = extractorOpt.get();
            try {
                // extract features of the focus element by an extractor
                final Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> feFeatures =
                        featureExtractor.extract(document, focusElement);

                // Completion is reported before the features are converted and stored. An
                // exception from convertFeatures or add still reaches the catch, which also calls
                // onError for the same extractor.
                controller.onCompleted(featureExtractor, ComponentStatistics.Method.FE_EXTRACT);
                features.add(featureExtractor, convertFeatures(feFeatures));

            } catch (Exception e) {
                logger.error("Error during FE extract on document {} extractor {}", document.getId(), featureExtractor, e);
                controller.onError(featureExtractor);
            }

            extractorOpt = controller.poll();

        }
        return features;
    }

    private org.cleartk.ml.Feature convertFeature(com.dorsadex.vds.sdk.api.nlp.fe.Feature feature) {
        // A wrapper hands back its own cleartk feature unchanged. Any other feature becomes a new
        // cleartk feature made from its name and its value read as a Double.
        return feature instanceof TransformableFeatureWrapper
                ? ((TransformableFeatureWrapper) feature).getTransformableFeature()
                : new org.cleartk.ml.Feature(feature.getName(), Double.valueOf(feature.getValue()));
    }

    private List<org.cleartk.ml.Feature> convertFeatures(Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features) {
        // A null result becomes an empty list, because FocusFeatures.add would otherwise fail when
        // it streams null. That extractor is then stored with an empty set.
        return features == null ? Collections.emptyList()
                : features.stream()
                .map(this::convertFeature)
                .collect(Collectors.toList());
    }
}
