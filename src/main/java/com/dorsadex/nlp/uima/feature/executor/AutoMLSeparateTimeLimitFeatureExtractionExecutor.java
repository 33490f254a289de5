/*
 * Runs a list of feature extractors over a document's focus elements, each extractor call watched
 * by a TimeLimitComponentExecutor. init must run first: it runs the extractors' init lifecycle and
 * builds the component executor from the current settings, so the setters only take effect if
 * called before init. For each document, call startDocument, then extractFeatures, then
 * endDocument; destroy comes last. Inside each execute callback, the controller hands out
 * extractors through poll until it returns empty. Each success is reported with onCompleted and
 * each exception with onError, so one failing extractor does not stop the others.
 */
package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.util.statistics.ComponentStatistics;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentController;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature extraction executor with time out control.
 */
public class AutoMLSeparateTimeLimitFeatureExtractionExecutor implements AutoMLFeatureExtractionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int DEFAULT_NUM_TIMEOUTS_TO_BAN = 3;

    private final LifecycleEventExecutor featureExtractionLifecycleExecutor = LifecycleEventExecutor.getInstance();

    private long feTimeout; // In ms
    private int numOfTimeoutsToBan = DEFAULT_NUM_TIMEOUTS_TO_BAN;
    private List<? extends FeatureExtractor> extractors;
    private TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;
    private boolean logStatistics;
    private boolean interruptOnTimeout;

    public AutoMLSeparateTimeLimitFeatureExtractionExecutor(long feTimeout, TimeUnit timeUnit) {
        // Stored in milliseconds, e.g. 2 seconds becomes 2000.
        this.feTimeout = TimeUnit.MILLISECONDS.convert(feTimeout, timeUnit);
    }

    @Override
    public void init(List<? extends FeatureExtractor> extractors, CacheBuilder cacheBuilder, Class<? extends Element> focusElementType) {
        this.extractors = extractors;
        featureExtractionLifecycleExecutor.executeInit(extractors, new HashMap<>(), cacheBuilder, focusElementType);
        // The timeout is passed as the check period, and the flags are read here once, at build
        // time.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(this.extractors)
                .checkPeriod(feTimeout, TimeUnit.MILLISECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .logStatistics(logStatistics)
                .build()
        ;
    }

    @Override
    public void startDocument(Document document, Class<? extends Element> focusElementType) {
        componentExecutor.execute(controller -> {
            // An extractor whose document-start hook throws is logged and reported via onError,
            // and the loop moves on to the next polled extractor.
            for(Optional<FeatureExtractor> feOpt = controller.poll(); feOpt.isPresent(); feOpt = controller.poll()) {
                FeatureExtractor fe = feOpt.get();
                try {
                    featureExtractionLifecycleExecutor.executeOnDocumentStart(fe, new Object[] {document, focusElementType});
                    controller.onCompleted(fe, ComponentStatistics.Method.FE_ON_START);
                } catch (Exception e) {
                    logger.error("Error during on document start {} extractor {}", document.getId(), fe, e);
                    controller.onError(fe);
                }
            }
        });
    }

    @Override
    public void extractFeatures(Document document, Collection<? extends Element> focusElements, Consumer<AutoMLFocusFeatures> processor) {
        // The queue is created outside the callback, so the element at its head stays there until
        // it has been fully handled. If the callback runs again, it resumes from that element.
        Queue<? extends Element> focusElementQueue = new LinkedList<>(focusElements);
        componentExecutor.execute(controller -> {
            // startOver is called before the first element and after each finished element, so
            // each element is polled through from a fresh start.
            controller.startOver();
            for(Element element = focusElementQueue.peek(); element != null; element = focusElementQueue.peek()) {
                AutoMLFocusFeatures features = extractElementFeatures(document, controller, element);
                // An extractor may stop on interruption without throwing InterruptedException,
                // so skip processing of the element's features in that case.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // The element is removed only after the interrupt check, so an element whose
                // extraction was interrupted stays at the head of the queue.
                focusElementQueue.poll();
                // For each element here we have all FEs results. We can start over for next element.
                controller.startOver();
                // The processor is called inside the executed callback, after the controller has
                // been reset for the next element.
                processor.accept(features);
            }
        });
    }

    @Override
    public void endDocument(Document document) {
        // The component executor is told the document is done before the extractors' completion
        // lifecycle runs.
        componentExecutor.onDocumentCompleted();
        featureExtractionLifecycleExecutor.executeOnDocumentComplete(extractors);
        ((AutoMLDocument) document).cleanCache();
    }

    @Override
    public void destroy() {
        // The extractors' destroy lifecycle runs before the component executor is destroyed.
        featureExtractionLifecycleExecutor.executeDestroy(extractors);
        componentExecutor.destroy();
    }

    public AutoMLSeparateTimeLimitFeatureExtractionExecutor setNumOfTimeoutsToBan(int numOfTimeoutsToBan) {
        this.numOfTimeoutsToBan = numOfTimeoutsToBan;
        return this;
    }

    public AutoMLSeparateTimeLimitFeatureExtractionExecutor setLogStatistics(boolean logStatistics) {
        this.logStatistics = logStatistics;
        return this;
    }

    public AutoMLSeparateTimeLimitFeatureExtractionExecutor setInterruptOnTimeout(boolean interruptOnTimeout) {
        this.interruptOnTimeout = interruptOnTimeout;
        return this;
    }

    protected int getTimeouts(FeatureExtractor fe) {
        // Reads the count from the component executor's controller, so it only works after init.
        return componentExecutor.getController().getTimedOutCount(fe);
    }

    /**
     * Builds the result for one element. An extractor that throws adds no entry, and the loop
     * continues with the next polled extractor.
     */
    private static AutoMLFocusFeatures extractElementFeatures(Document document, TimeLimitComponentController<FeatureExtractor> controller, Element element) {
        AutoMLFocusFeatures features = new AutoMLFocusFeatures(element);
        for(Optional<FeatureExtractor> feOpt = controller.poll(); feOpt.isPresent(); feOpt = controller.poll()) {
            FeatureExtractor fe = feOpt.get();
            try {
                Collection<Feature> extractedFeatures = fe.extract(document, element);
                controller.onCompleted(fe, ComponentStatistics.Method.FE_EXTRACT);
                features.add(fe, extractedFeatures);
            } catch (Exception e) {
                logger.error("Error during FE extract on document {} extractor {}", document.getId(), fe, e);
                controller.onError(fe);
            }
        }
        return features;
    }

}
