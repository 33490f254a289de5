/*
 * Classifies whole documents with ClearTK, treating the full document as the single focus element
 * for every feature extractor. Each process call wraps the CAS in a read-only
 * UimaClassificationDocument with gold elements hidden. It then builds the index caches the
 * extractors declare and sends them document-start events. Finally it either writes one training
 * instance carrying the gold category or adds a ClassifiedDocument annotation with the predicted
 * category and score. Every extractor call goes through a TimeLimitComponentExecutor, which hands
 * out extractors by poll and is told of each success or failure. The time limit, the timeout count
 * that leads to a ban and interruption are set by configuration. In classification mode, optional
 * feature normalization data is loaded from beside the classifier jar.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.ICompressionSupportWriter;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.fe.adapter.TransformableFeatureWrapper;
import com.dorsadex.nlp.uima.feature.normalize.NormalizationData;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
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

    /**
     * These public names let pipeline builders set the matching parameters.
     */
    public static final String PARAM_RESULT_FOLDER = "resultsFolder";
    public static final String PARAM_INTERRUPT_ON_TIMEOUT = "interruptOnTimeout";
    public static final String PARAM_BEST_FEATURE_HASHES = "bestFeatureHashes";

    // Element type which represents the whole document
    protected static final Class FOCUS_ELEMENT_CLASS = UimaElementFactory.getInstance().findElementType(DocumentAnnotation.class);
    /**
     * This is kept as a String constant because the annotation's defaultValue needs a compile-time
     * string.
     */
    private static final String FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = "60";

    @ConfigurationParameter(name = PARAM_RESULT_FOLDER , mandatory = false)
    private String resultsFolder;

    public static final String PARAM_IS_EXTRACT_ONLY = "isExtractOnly";
    @ConfigurationParameter(name = PARAM_IS_EXTRACT_ONLY, mandatory = false, defaultValue = "false")
    private boolean isExtractOnly = false;

    /**
     * When true, normalizeIfItNeeded passes the category score through a sigmoid.
     */
    @ConfigurationParameter(name = "needToNormalizeScores", mandatory = false, defaultValue = "false")
    private boolean needToNormalizeScore = false;

    /**
     * This is given in seconds and passed to the executor as its check period.
     */
    @ConfigurationParameter(name = "featureExtractorTimeLimit", mandatory = false,
            description = "Feature extractor timeout (seconds)", defaultValue = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT)
    private int feTimeLimit;

    /**
     * This is passed unchanged to the executor builder.
     */
    @ConfigurationParameter(name = "numberOfFeatureExtractorTimeoutsToBan", mandatory = false,
            description = "num timeouts to ban", defaultValue = "3")
    private int numOfTimeoutsToBan;

    @ConfigurationParameter(name = PARAM_INTERRUPT_ON_TIMEOUT, mandatory = false,
            description = "interrupt on timeout", defaultValue = "false")
    private boolean interruptOnTimeout;

    @ConfigurationParameter(name = PARAM_BEST_FEATURE_HASHES, mandatory = false, description = "Path to best feature hashes file")
    private String bestFeatureHashes;

    /**
     * This is applied only in training and only when the data writer implements
     * ICompressionSupportWriter.
     */
    @ConfigurationParameter(name = "compressFeatures", mandatory = false,
            description = "Use compression in feature writer (if supported)",
            defaultValue = "false")
    protected boolean compressFeatures;

    public static final String PARAM_WRITE_FEATURE_VALUE_RANGE = "writeFeatureValueRange";
    @ConfigurationParameter(name = PARAM_WRITE_FEATURE_VALUE_RANGE, mandatory = false,
            defaultValue = "false")
    private boolean writeFeatureValueRange = false;

    /**
     * Subclasses fill this list through addExtractor during initExtractors, and the same list is
     * handed to the executor builder.
     */
    private final List<FeatureExtractor> extractors = new ArrayList<>();
    /**
     * This stays null unless the normalization file is found, in which case classify skips
     * normalization.
     */
    private NormalizationData featureNormalizationData;
    private final LifecycleEventExecutor lifecycleExecutor = LifecycleEventExecutor.getInstance();

    /**
     * This is a field, so index data added for each document accumulates across documents.
     */
    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
    /**
     * This is built at the end of initialize, after the extractors exist.
     */
    protected TimeLimitComponentExecutor<FeatureExtractor> componentExecutor;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // Extractors are created after the superclass initializes, because the executor below
        // needs the filled list.
        initExtractors();
        if (isTraining()) {
            if (dataWriter instanceof ICompressionSupportWriter) {
                ((ICompressionSupportWriter) dataWriter).setCompression(compressFeatures);
            }
        }
        else {
            // The jar path is read straight from the context rather than from an annotated field.
            String classifierJarPath = (String) context.getConfigParameterValue("classifierJarPath");
            if (classifierJarPath != null) {
                // The regex matches a literal "file:\" prefix, so "file:\C:\m\model.jar" becomes
                // "C:\m\model.jar". The data file is then looked for in "C:\m".
                String jarLocation = classifierJarPath.replaceFirst("file:\\\\", "");
                Path normalizationDataPath = Paths.get(jarLocation).getParent().resolve("features_normalization.data");
                // If the file is missing, this is not an error, and features are simply not
                // normalized.
                if (Files.exists(normalizationDataPath)) {
                    try {
                        featureNormalizationData = NormalizationData.loadFromFile(normalizationDataPath);
                    } catch (Exception e) {
                        throw new ResourceInitializationException(e);
                    }
                }
            }
        }
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(extractors)
                .checkPeriod(feTimeLimit, TimeUnit.SECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .build();
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        Document document = new Document(cas);
        UimaClassificationDocument uimaDocument;
        try {
            // Extractors see a read-only view with gold elements hidden, so training labels cannot
            // leak into features.
            uimaDocument = UimaClassificationDocument.fromCas(cas);
            uimaDocument.setMode(
                    new DocumentMode()
                            .readOnly(true)
                            .showGoldElements(false)
            );
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }

        startDocumentProcessing(uimaDocument);
        if (isTraining()) {
            //for training writes all document's features into 1 instance, data writer only writes document's category
            extractAndWriteFeatures(document, uimaDocument);
        } else {
            //for classification extracts all features and set document's category to CAS
            classify(document, uimaDocument);
        }
        endDocumentProcessing(uimaDocument);
    }

    protected void startDocumentProcessing(UimaDocument document) {
        //prepare all needed indexes for current document
        extractors.forEach(e -> indexBuilder.addIndexData(lifecycleExecutor.findIndexes(e.getClass()), FOCUS_ELEMENT_CLASS));

        //prepare cache for current document
        document.initializeCache(indexBuilder.getIndexes());

        //notify extractors about document processing start
        componentExecutor.execute(controller -> {
            Optional<FeatureExtractor> extractor = controller.poll();
            while (extractor.isPresent()) {
                FeatureExtractor fe = extractor.get();
                try {
                    // The arguments are the document, the focus element type and the UIMA
                    // annotation type, in that order.
                    lifecycleExecutor.executeOnDocumentStart(fe, new Object[]{document, FOCUS_ELEMENT_CLASS, DocumentAnnotation.class});
                    controller.onCompleted(fe);
                } catch (Exception e) {
                    logger.error("Error during on document start {} extractor {}", document.getId(), fe, e);
                    controller.onError(fe);
                }
                extractor = controller.poll();
            }
        });
    }

    protected void endDocumentProcessing(UimaDocument document) {
        // The executor is told first, then the extractors get their completion event, and the
        // per-document cache is dropped last.
        componentExecutor.onDocumentCompleted();
        lifecycleExecutor.executeOnDocumentComplete(extractors, new Object[]{});
        document.cleanCache();
    }

    protected void classify(Document document, UimaDocument uimaDocument) throws AnalysisEngineProcessException {
        // Extraction happens in the SDK feature type so that normalization can run before
        // conversion to ClearTK features.
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extracted = extractUnifiedFeatures(document, uimaDocument);
        if (featureNormalizationData != null)
            featureNormalizationData.normalize(extracted);
        List<Feature> features = extracted.stream().map(this::convertFeature).collect(Collectors.toList());

        // The classifier is asked twice with the same features, once for the best category and
        // once for every score. Only the chosen category's score is kept.
        String category = classifier.classify(features);
        Map<String, Double> scores = classifier.score(features);
        double score = normalizeIfItNeeded(scores.get(category));

        // The annotation spans offset 0 to the text length, covering the whole document.
        ClassifiedDocument classifiedDocument = new ClassifiedDocument(document.getJCas(), 0, document.getText().length());
        classifiedDocument.setCategory(category);
        classifiedDocument.setScore(score);
        classifiedDocument.addToIndexes();
    }

    /**
     * This does the same extraction as classify but without normalization, returning ClearTK
     * features.
     */
    protected List<Feature> extractFeatures(Document document, UimaDocument uimaDocument) {
        return extractUnifiedFeatures(document, uimaDocument).stream().map(this::convertFeature).collect(Collectors.toList());
    }

    /**
     * The features as the extractors give them, tagged with the code of the extractor that
     * produced them.
     */
    protected List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extractUnifiedFeatures(Document document, UimaDocument uimaDocument) {
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        // The document annotation's element is the single focus passed to every extractor.
        final UimaElement focusChunk = uimaDocument.findElementByAnnotation(document.getDocumentAnnotaion());
        componentExecutor.execute(controller -> {
            // This is called before polling, because the same executor was already polled through
            // during startDocumentProcessing for this document.
            controller.startOver();
            Optional<FeatureExtractor> extractor = controller.poll();
            while (extractor.isPresent()) {
                FeatureExtractor fe = extractor.get();
                try {
                    //process FE and get features
                    final Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extracted = fe.extract(uimaDocument, focusChunk);
                    //mark FE as completed
                    controller.onCompleted(fe);

                    //features are dropped if the thread was interrupted by timeout
                    if (!Thread.currentThread().isInterrupted()) {
                        // The list declared above is filled from inside the callback and returned
                        // after execute comes back.
                        convertFeatures(fe, extracted).forEach(features::add);
                    }
                } catch (Exception e) {
                    // An extractor that throws adds no features and is reported to the controller,
                    // while the others still run.
                    logger.error("Error during FE extract on document {} extractor {}", uimaDocument.getId(), fe, e);
                    controller.onError(fe);
                }
                extractor = controller.poll();
            }
        });
        return features;
    }

    protected void extractAndWriteFeatures(Document document, UimaDocument uimaDocument) throws AnalysisEngineProcessException {
        JCas cas = document.getJCas();
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter)dataWriter).startDocument(cas);
        }
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> list = extractUnifiedFeatures(document, uimaDocument);
        // The gold ClassifiedGoldDocument supplies the category used as the training outcome.
        ClassifiedGoldDocument goldDocument = document.selectSingle(ClassifiedGoldDocument.class);
        // The unified writer keeps the extractor codes of the features; other ClearTK writers get
        // plain features.
        if (dataWriter instanceof UnifiedPerDocumentDataWriter) {
            ((UnifiedPerDocumentDataWriter) dataWriter).write(new InstanceWithText<>(goldDocument.getCategory(), list, null));
        } else {
            // Converting to ClearTK features drops the extractor tags that UnifiedFeature carries.
            Instance instance = new Instance<>(goldDocument.getCategory(), list.stream().map(this::convertFeature).collect(Collectors.toList()));
            dataWriter.write(instance);
        }

        // Opened and closed around a single write, because one document yields exactly one
        // instance.
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter)dataWriter).endDocument(cas);
        }
    }

    public List<FeatureExtractor> getFeatureExtractors() {
        // This returns the live list rather than a copy.
        return extractors;
    }

    protected void addExtractor(FeatureExtractor featureExtractor) {
        extractors.add(featureExtractor);
    }

    /**
     * This is called from initialize after the superclass setup and before the executor is built,
     * and implementations register extractors with addExtractor.
     */
    abstract protected void initExtractors() throws ResourceInitializationException;

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // The classifier is closed only if it implements Closeable, and a close failure is only
        // logged.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                getLogger().log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Normalizes score by the sigmoid function if "needToNormalizeScore" was set "true" in the configuration
     *
     * @param  score Score of category.
     * @return Normalized score.
     **/
    public double normalizeIfItNeeded(double score) {
        if (needToNormalizeScore) {
            // This is the logistic function, so 0 maps to 0.5, 2 to about 0.881 and -2 to about
            // 0.119, always within the open range (0, 1).
            score = 1 / (1 + Math.exp(-score));
        }
        return score;
    }

    private void loadFeatureNormalizationData(UimaContext context) throws ResourceInitializationException {
        String classifierJarPath = (String) context.getConfigParameterValue("classifierJarPath");
        if(classifierJarPath != null) {
            String jarLocation = classifierJarPath.replaceFirst("file:\\\\", "");
            Path normalizationDataPath = Paths.get(jarLocation).getParent().resolve("features_normalization.data");
            if (Files.exists(normalizationDataPath)) {
                try {
                    featureNormalizationData = NormalizationData.loadFromFile(normalizationDataPath);
                } catch (Exception e) {
                    throw new ResourceInitializationException(e);
                }
            }
        }
    }

    private Feature convertFeature(com.dorsadex.vds.sdk.api.nlp.fe.Feature feature) {
        // A wrapper already holds its ClearTK feature, which is used unchanged. Any other feature
        // is rebuilt from its name and value alone.
        if (feature instanceof TransformableFeatureWrapper) {
            return ((TransformableFeatureWrapper) feature).getTransformableFeature();
        }
        return new Feature(feature.getName(), feature.getValue());
    }

    @Override
    public void destroy() {
        super.destroy();

        // The classifier is closed here as well as in collectionProcessComplete, and IOExceptions
        // are logged.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                getLogger().log(Level.INFO, e.getMessage(), e);
            }
        }

        // The extractors' destroy lifecycle events run after the classifier is closed.
        lifecycleExecutor.executeDestroy(extractors, new Object[]{});
    }

    private Stream<com.dorsadex.vds.sdk.api.nlp.fe.Feature> convertFeatures(FeatureExtractor fe, Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extracted) {
        Stream<com.dorsadex.vds.sdk.api.nlp.fe.Feature> featureStream;
        // Only adapters wrapping a BaseFeatureExtractor can supply an id, and features from any
        // other extractor pass through untagged.
        if (fe instanceof FeatureExtractorAdapter
                && ((FeatureExtractorAdapter) fe).getFeatureExtractor() instanceof BaseFeatureExtractor) {
            BaseFeatureExtractor bfe = (BaseFeatureExtractor) ((FeatureExtractorAdapter) fe).getFeatureExtractor();
            //tag each feature with the id of the extractor that produced it; transformable features pass through
            featureStream = extracted.stream()
                    .map(feature -> feature instanceof TransformableFeatureWrapper ? feature : new UnifiedFeature(feature, bfe.getId()));
        }
        else {
            featureStream = extracted.stream();
        }
        return featureStream;
    }
}
