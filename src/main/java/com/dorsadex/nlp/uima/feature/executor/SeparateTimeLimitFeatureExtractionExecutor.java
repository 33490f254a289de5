package com.dorsadex.nlp.uima.feature.executor;

import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.nlp.uima.util.statistics.ComponentStatistics;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentController;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes feature extractors separately for every extractor/annotation pair with time limitation.
 *
 * Extractors execution sequence:
 *  Preparation stage:
 *  - execute the initialize() method on every extractor
 *  Document processing stage:
 *  - call onDocumentStart() method on every extractor
 *  - timeout each extractor execution with the FE timeout settings
 *  - extract features from every extractor on every annotation
 *  Termination stage:
 *  - call onDocumentComplete() method on every extractor
 *  - call destroy() method on every extractor
 */
public class SeparateTimeLimitFeatureExtractionExecutor implements FeatureExtractionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final int DEFAULT_NUM_TIMEOUTS_TO_BAN = 3;
    private final LifecycleEventExecutor featureExtractionLifecycleExecutor = LifecycleEventExecutor.getInstance();
    private long feTimeout;
    /**
     * Setters must be called before init(). The builder reads these fields only there.
     */
    private int numOfTimeoutsToBan = DEFAULT_NUM_TIMEOUTS_TO_BAN;
    private List<? extends FeatureExtractor> extractors;
    private TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;
    private boolean logStatistics;
    private boolean interruptOnTimeout;

    public SeparateTimeLimitFeatureExtractionExecutor(long feTimeout, TimeUnit feTimeoutTimeUnit) {
        // Stored in milliseconds, and the conversion truncates. For example, 2 SECONDS becomes
        // 2000, but 1500 MICROSECONDS becomes 1.
        this.feTimeout = TimeUnit.MILLISECONDS.convert(feTimeout, feTimeoutTimeUnit);
    }

    /**
     * Initializes extractor executions and executes a feature extractor initialization method for every
     * feature extractor with the given parameters and initialized caches
     *
     * @param extractors       List of the registered extractors.
     * @param parameters       Parameters required by the initialization of feature extractors.
     * @param cacheBuilder     Builder responsible for creating caches
     * @param annotationAClass Type of an annotation that will be focused on during processing of a document.
     */
    @Override
    public void init(List<? extends FeatureExtractor> extractors,
                     Map<String, Object> parameters,
                     CacheBuilder cacheBuilder,
                     Class<? extends Annotation> annotationAClass) {
        this.extractors = extractors;
        Class<? extends UimaElement> nativeFocusClass =
                UimaElementFactory.getInstance().findElementType(annotationAClass);
        featureExtractionLifecycleExecutor.executeInit(extractors, parameters, cacheBuilder, nativeFocusClass);
        // The ban count, interrupt flag and statistics flag are taken from the fields at this
        // point. Changing them after init() does not reach the executor.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(this.extractors)
                .checkPeriod(feTimeout, TimeUnit.MILLISECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .logStatistics(logStatistics)
                .build();
    }

    /**
     * Executes a feature extractor onDocumentStart method for every feature extractor with the given document
     * and annotation type.
     *
     * @param uimaDocument     UIMA document which is controlled by the given document reader.
     * @param annotationAClass Type of an annotation that will be focused on during processing of a document.
     */
    @Override
    public void startDocument(UimaDocument uimaDocument, Class<? extends Annotation> annotationAClass) {
        //Find the required native annotation type, which is used in extractor lifecycle methods
        Class<? extends UimaElement> nativeFocusClass =
                UimaElementFactory.getInstance().findElementType(annotationAClass);

        // Each extractor is polled until none are left. A failure is logged and reported to the
        // controller, and the loop moves on to the next extractor.
        componentExecutor.execute(controller -> {
            Optional<FeatureExtractor> fe = controller.poll();
            while (fe.isPresent()) {
                FeatureExtractor extractor = fe.get();
                try {
                    featureExtractionLifecycleExecutor.executeOnDocumentStart(extractor,
                            uimaDocument, nativeFocusClass, annotationAClass);
                    controller.onCompleted(extractor, ComponentStatistics.Method.FE_ON_START);
                } catch (Exception e) {
                    logger.error("Error during on document start {} extractor {}", uimaDocument.getId(), extractor, e);
                    controller.onError(extractor);
                }
                fe = controller.poll();
            }
        });
    }

    /**
     * Executes feature extractors for the given annotations.
     * The result of the feature extraction is passed to the consumer to be processed.
     * Extractors are called separately for every annotation.
     *
     * @param uimaDocument       UIMA document from which the annotations were selected.
     * @param focusedAnnotations List of annotations of the same type, which will be passed to the Feature Extractor
     *                           consumer.
     * @param consumer           Feature extractor execution result consumer.
     */
    @Override
    public void extractFeatures(
            UimaDocument uimaDocument,
            Collection<? extends Annotation> focusedAnnotations,
            Consumer<FocusFeatures> consumer) {

        // The annotation is peeked, not polled. It leaves the queue only after every extractor has
        // run on it without interruption.
        Queue<Annotation> annotationsQueue = new LinkedList<>(focusedAnnotations);

        componentExecutor.execute(controller -> {
            // Resets the controller so polling starts again from the extractors for this
            // annotation.
            controller.startOver();
            Annotation annotation = annotationsQueue.peek();
            while (annotation != null) {
                FocusFeatures focusFeatures = extractAnnotationFeatures(uimaDocument, controller, annotation);
                // On interruption the current annotation stays at the head of the queue, and its
                // partial features never reach the consumer.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                annotationsQueue.poll();
                // The controller is reset before the consumer runs, ready for the next annotation.
                controller.startOver();
                consumer.accept(focusFeatures);
                annotation = annotationsQueue.peek();
            }
        });
    }

    /**
     * Executes a feature extractor onDocumentComplete method for every feature extractor for the given document.
     *
     * @param uimaDocument UIMA document which is controlled by the given document reader.
     */
    @Override
    public void endDocument(UimaDocument uimaDocument) {
        // The executor is told the document is done before the extractors' onDocumentComplete
        // runs.
        componentExecutor.onDocumentCompleted();

        featureExtractionLifecycleExecutor.executeOnDocumentComplete(extractors);
        // The document cache is cleared last, after every extractor has finished with the
        // document.
        uimaDocument.cleanCache();
    }

    /**
     * Executes a feature extractor destroy method for every feature extractor.
     */
    @Override
    public void destroy() {
        featureExtractionLifecycleExecutor.executeDestroy(extractors);
        // Extractors are destroyed before the executor that ran them.
        componentExecutor.destroy();
    }

    public SeparateTimeLimitFeatureExtractionExecutor setNumOfTimeoutsToBan(int numOfTimeoutsToBan) {
        this.numOfTimeoutsToBan = numOfTimeoutsToBan;
        return this;
    }

    public SeparateTimeLimitFeatureExtractionExecutor setLogStatistics(boolean logStatistics) {
        this.logStatistics = logStatistics;
        return this;
    }

    public SeparateTimeLimitFeatureExtractionExecutor setInterruptOnTimeout(boolean interruptOnTimeout) {
        this.interruptOnTimeout = interruptOnTimeout;
        return this;
    }

    protected int getTimeouts(FeatureExtractor extractor) {
        // Requires init() to have run first, since componentExecutor is only assigned there.
        return componentExecutor.getController().getTimedOutCount(extractor);
    }

    private FocusFeatures extractAnnotationFeatures(UimaDocument uimaDocument, TimeLimitComponentController<FeatureExtractor> controller, Annotation annotation) {
        // Looked up once per annotation and shared by all extractors.
        UimaElement nativeFocus = uimaDocument.findElementByAnnotation(annotation);

        FocusFeatures focusFeatures = new FocusFeatures(annotation);

        Optional<FeatureExtractor> fe = controller.poll();
        while (fe.isPresent()) {
            FeatureExtractor extractor = fe.get();
            try {
                // An exception here skips only this extractor. It gets no entry in focusFeatures
                // for this annotation.
                Collection<Feature> extractedFeatures = extractor.extract(uimaDocument, nativeFocus);
                controller.onCompleted(extractor, ComponentStatistics.Method.FE_EXTRACT);
                // A null result becomes an empty list, which still adds an entry for this
                // extractor.
                List<org.cleartk.ml.Feature> ctkFeatures = toCleartkFeatures(extractedFeatures);
                focusFeatures.add(extractor, ctkFeatures);
            } catch (Exception e) {
                logger.error("Error during FE extract on document {} extractor {}", uimaDocument.getId(), extractor, e);
                controller.onError(extractor);
            }
           fe = controller.poll();
        }

        return focusFeatures;
    }

    private static List<org.cleartk.ml.Feature> toCleartkFeatures(Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> sdkFeatures) {
        return sdkFeatures == null
                ? Collections.emptyList()
                : sdkFeatures.stream().map(FeatureConverter::convertSdkFeatureToCleartk).collect(Collectors.toList());
    }

}
