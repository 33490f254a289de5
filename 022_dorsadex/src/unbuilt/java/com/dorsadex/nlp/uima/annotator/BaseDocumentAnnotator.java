/*
 * Classifies whole documents with ClearTK, using feature extractors that subclasses register. For
 * each CAS it wraps the document in a read-only classification model and runs the extractors under
 * a time-limited executor. In training it writes one instance labelled with the gold category;
 * otherwise it scores the features and adds one ClassifiedDocument annotation per category.
 * initialize must call initExtractors before building the executor, because the executor is built
 * from the extractor list. Each process call runs its work between startDocumentProcessing, which
 * builds caches and fires document-start hooks, and endDocumentProcessing, which notifies the
 * executor, fires completion hooks and clears the cache.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.api.writer.CompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.cleartk.ml.CleartkAnnotator;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDocumentAnnotator extends CleartkAnnotator<String> {

    private static final Logger logger = LoggerFactory.getLogger(BaseDocumentAnnotator.class);

    public static final String PARAM_RESULT_FOLDER = "resultsFolder";
    public static final String PARAM_INTERRUPT_ON_TIMEOUT = "interruptOnTimeout";
    public static final String PARAM_BEST_FEATURE_HASHES = "bestFeatureHashes";
    /**
     * Looked up once when the class loads; the element type for DocumentAnnotation serves as the
     * focus element for index building and document-start hooks.
     */
    protected static final Class FOCUS_ELEMENT_CLASS =
            UimaElementFactory.getInstance().findElementType(DocumentAnnotation.class);
    /**
     * Kept as a string constant so it can be the annotation's defaultValue: 60 seconds.
     */
    private static final String FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = "60";

    @ConfigurationParameter(name = PARAM_RESULT_FOLDER, mandatory = false)
    private String resultsFolder;

    public static final String PARAM_IS_EXTRACT_ONLY = "isExtractOnly";
    @ConfigurationParameter(name = PARAM_IS_EXTRACT_ONLY, mandatory = false, defaultValue = "false")
    private boolean isExtractOnly = false;

    @ConfigurationParameter(name = "needToNormalizeScores", mandatory = false, defaultValue = "false")
    private boolean needToNormalizeScore = false;

    /**
     * Handed to the executor as its check period in seconds.
     */
    @ConfigurationParameter(name = "featureExtractorTimeLimit", mandatory = false,
            description = "Feature extractor timeout (seconds)",
            defaultValue = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT)
    private int feTimeLimit;

    /**
     * Passed unchanged to the executor's numOfTimeoutsToBan setting; defaults to 3.
     */
    @ConfigurationParameter(name = "numberOfFeatureExtractorTimeoutsToBan", mandatory = false,
            description = "num timeouts to ban",
            defaultValue = "3")
    private int numOfTimeoutsToBan;

    @ConfigurationParameter(name = PARAM_INTERRUPT_ON_TIMEOUT, mandatory = false,
            description = "interrupt on timeout",
            defaultValue = "false")
    private boolean interruptOnTimeout;

    @ConfigurationParameter(name = PARAM_BEST_FEATURE_HASHES, mandatory = false,
            description = "Path to best feature hashes file")
    private String bestFeatureHashes;

    @ConfigurationParameter(name = "compressFeatures", mandatory = false,
            description = "Use compression in feature writer (if supported)",
            defaultValue = "false")
    protected boolean compressFeatures;

    public static final String PARAM_WRITE_FEATURE_VALUE_RANGE = "writeFeatureValueRange";
    @ConfigurationParameter(name = PARAM_WRITE_FEATURE_VALUE_RANGE, mandatory = false, defaultValue = "false")
    private boolean writeFeatureValueRange = false;

    /**
     * Filled by subclasses through addExtractor during initExtractors; its order is the order
     * handed to the executor.
     */
    private final List<FeatureExtractor> extractors = new ArrayList<>();

    private final LifecycleEventExecutor lifecycleExecutor =
            LifecycleEventExecutor.getInstance();
    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
    protected TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        // Must come first, because it injects the configuration parameters and sets up dataWriter
        // or classifier, which the later steps read.
        super.initialize(context);
        initExtractors();

        // compressFeatures only takes effect when training with a writer that supports
        // compression; otherwise it is ignored.
        if (isTraining() && dataWriter instanceof CompressionSupportWriter) {
            ((CompressionSupportWriter) dataWriter).setCompression(compressFeatures);
        }

        // Built after initExtractors so it receives the full extractor list.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(extractors)
                .checkPeriod(feTimeLimit, TimeUnit.SECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .build();
    }

    @Override
    public void process(final JCas cas) throws AnalysisEngineProcessException {
        final Document document = new Document(cas);
        UimaClassificationDocument uima;

        try {
            // Any failure while building the model is rethrown as an
            // AnalysisEngineProcessException, so UIMA reports it as a processing error.
            uima = UimaClassificationDocument.fromCas(cas);
            // Read-only with gold elements hidden, so extractors cannot see the gold category
            // while they build features.
            uima.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }

        startDocumentProcessing(uima);

        if (isTraining()) {
            extractAndWriteFeatures(document, uima);
        } else {
            classify(document, uima);
        }
        endDocumentProcessing(uima);
    }

    protected void startDocumentProcessing(final UimaDocument document) {
        // For each extractor, gathers the indexes its lifecycle declares for the focus element,
        // then the document cache is built from all of them.
        extractors.forEach(ex -> indexBuilder.addIndexData(lifecycleExecutor.findIndexes(ex.getClass()), FOCUS_ELEMENT_CLASS));
        document.initializeCache(indexBuilder.getIndexes());
        // Polls extractors until the controller returns empty, reporting each outcome. An
        // extractor that throws is logged and reported through onError, and polling continues with
        // the rest.
        componentExecutor.execute(controller -> {
            Optional<FeatureExtractor> optional = controller.poll();
            while (optional.isPresent()) {
                FeatureExtractor extractor = optional.get();
                try {
                    lifecycleExecutor.executeOnDocumentStart(extractor,
                            document,
                            FOCUS_ELEMENT_CLASS,
                            DocumentAnnotation.class);
                    controller.onCompleted(extractor);
                } catch (Exception ex) {
                    logger.error("Error during on document start {} extractor {}", document.getId(), extractor, ex);
                    controller.onError(extractor);
                }
                optional = controller.poll();
            }
        });
    }

    protected void endDocumentProcessing(final UimaDocument document) {
        // The executor is told the document is done before completion hooks run and the cache is
        // cleared.
        componentExecutor.onDocumentCompleted();
        lifecycleExecutor.executeOnDocumentComplete(extractors);
        document.cleanCache();
    }

    protected void classify(final Document document, UimaDocument uima) throws AnalysisEngineProcessException {
        final List<Feature> features = extractFeatures(document, uima);
        // The result maps each category name to its raw score.
        final Map<String, Double> scores = classifier.score(features);

        // Sorting by category name gives a fixed annotation order; for example, with categories
        // "b" and "a", "a" is added first.
        scores.entrySet().stream().
                sorted(Map.Entry.<String, Double>comparingByKey()).
                forEachOrdered(entry -> {
                    final String category = entry.getKey();
                    // With normalization on, a raw score of 0 becomes 1/(1+1) = 0.5.
                    final double score = normalizeIfItNeeded(entry.getValue());

                    // Each annotation spans the whole text, from offset 0 to the text length, so a
                    // document gets one annotation per scored category.
                    final ClassifiedDocument document0 = new ClassifiedDocument(document.getJCas(), 0, document.getText().length());
                    document0.setCategory(category);
                    document0.setScore(score);
                    document0.addToIndexes();
                });

    }

    protected List<Feature> extractFeatures(Document document, UimaDocument uima) {
        ArrayList<Feature> features = new ArrayList<>();
        UimaElement element = uima.findElementByAnnotation(document.getDocumentAnnotaion());

        componentExecutor.execute(controller -> {
            // startOver is called before polling so this pass walks the extractors again after the
            // document-start pass on the same executor.
            controller.startOver();
            Optional<FeatureExtractor> optional = controller.poll();
            while (optional.isPresent()) {
                FeatureExtractor extractor = optional.get();
                try {
                    Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> newFeatures =
                            extractor.extract(uima, element);
                    controller.onCompleted(extractor);
                    // If the thread's interrupt flag is set, this extractor's features are
                    // discarded, though it was still reported as completed.
                    if (!Thread.currentThread().isInterrupted()) {
                        convertFeatures(newFeatures).forEach(features::add);
                    }
                } catch (Exception e) {
                    logger.error("Error during FE extract on document {} extractor {}", uima.getId(), extractor, e);
                    controller.onError(extractor);
                }
                optional = controller.poll();
            }
        });
        // Filled inside the executor callback, in the order extractors were polled.
        return features;
    }

    protected void extractAndWriteFeatures(final Document document, UimaDocument uima) throws AnalysisEngineProcessException {
        final JCas jCas = document.getJCas();
        // Document-aware writers get start and end calls around the single instance written for
        // this document.
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).startDocument(jCas);
        }

        final List<Feature> features = extractFeatures(document, uima);

        // The instance's label is the category of the document's ClassifiedGoldDocument
        // annotation.
        final ClassifiedGoldDocument gold = document.selectSingle(ClassifiedGoldDocument.class);
        final Instance<String> instance = new Instance<>(gold.getCategory(), features);
        dataWriter.write(instance);
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).endDocument(jCas);
        }
    }

    public List<FeatureExtractor> getFeatureExtractors() {
        // Returns the live list, so changes by callers affect later processing.
        return extractors;
    }

    protected void addExtractor(com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor extractor) {
        extractors.add(extractor);
    }

    /**
     * Subclasses register their extractors here through addExtractor; initialize calls it once,
     * before the executor is built.
     */
    protected abstract void initExtractors() throws ResourceInitializationException;

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // An IOException from closing is logged at INFO instead of being thrown; destroy runs the
        // same close, so the classifier can be closed twice.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                getLogger().log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    public double normalizeIfItNeeded(double score) {
        if (needToNormalizeScore) {
            // Logistic sigmoid maps any score into (0, 1); for example, a score of 2 gives
            // 1/(1+e^-2) ≈ 0.881.
            double norm = 1/(1 + Math.exp(-score));
            return  norm;
        }  else {
            return score;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                getLogger().log(Level.INFO, e.getMessage(), e);
            }
        }
        // Extractor destroy hooks run after the classifier is closed.
        lifecycleExecutor.executeDestroy(extractors);
    }

    private static Stream<Feature> convertFeatures(Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> newFeatures) {
        // Converts each SDK feature to a ClearTK Feature lazily; the stream is consumed when
        // extractFeatures adds the results.
        return newFeatures.stream().map(FeatureConverter::convertSdkFeatureToCleartk);
    }
}
