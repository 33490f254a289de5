/*
 * An abstract ClearTK annotator whose initialize prepares shared feature-extraction state in a
 * fixed order. After the superclass injects the configuration parameters, it creates a
 * time-limited executor, deserializes feature extractors from a folder and registers them with the
 * executor along with parsed init params, records each extractor's index data against the focus
 * element type, and instantiates the chunking class by reflection. Subclasses implement process
 * using extractors, featureExtractionExecutor, indexBuilder and chunking. The steps depend on each
 * other: the executor must exist before extractors are added, and index data is gathered only
 * after the list is filled.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.feature.executor.FeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.SeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.CleartkAnnotator;
import org.cleartk.ml.chunking.Chunking;

public abstract class NonSequenceBasedFeatureExtractionAnnotatorDeprecated<FOCUS_T extends Annotation, CHUNK_TYPE extends Annotation>
        extends CleartkAnnotator<String> {

    /**
     * Parameter names are kept as public constants so configurations can refer to them.
     */
    public static final String PARAM_PATH_TO_CHUNK_TYPE = "pathToChunkType";
    public static final String PARAM_SCORED_ANNOTATION_CLASS = "scoredElementClass";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";

    /**
     * Kept as a String because annotation default values must be constant strings; it is read in
     * seconds, since the executor is built with TimeUnit.SECONDS.
     */
    private static final String FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = "60";

    /**
     * Annotation type for which we train. Only annotations of that type will be considered. (DO not put an abstract annotation here e.g.
     * org.apache.uima
     * .jcas.tcas.Annotation)
     */
    @ConfigurationParameter(
            name = "focusTClassOld",
            mandatory = false,
            defaultValue = "org.cleartk.token.type.Token")
    protected Class<FOCUS_T> focusTClass;
    /**
     * Annotation class where features for each token are stored
     */
    @ConfigurationParameter(
            name = PARAM_SCORED_ANNOTATION_CLASS,
            mandatory = false,
            defaultValue = "com.dorsadex.nlp.uima.types.ExtendedChunk")
    protected Class<CHUNK_TYPE> scoredAnnotationClass;
    /**
     * Passed as the third constructor argument of the chunking class.
     */
    @ConfigurationParameter(
            name = PARAM_PATH_TO_CHUNK_TYPE,
            mandatory = false,
            defaultValue = "chunkType")
    protected String pathToChunkType;
    /**
     * Expected as a JSON object mapping strings to strings; it becomes initParams.
     */
    @ConfigurationParameter(
            name = "feInitParams",
            mandatory = false,
            description = "Language model folder used by language model extractors")
    private String initParamsJson;
    @ConfigurationParameter(
            name = "featureExtractorTimeLimit",
            mandatory = false,
            description = "Feature extractor timeout (seconds), default - 10 seconds",
            defaultValue = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT)
    private int feTimeLimit;
    /**
     * Handed to the executor's setNumOfTimeoutsToBan.
     */
    @ConfigurationParameter(
            name = "numberOfFeatureExtractorTimeoutsToBan",
            mandatory = false,
            description = "num timeouts to ban",
            defaultValue = "3")
    private int numOfTimeoutsToBan;
    @ConfigurationParameter(
            name = PARAM_LOG_FE_PERFORMANCE_STATISTICS,
            mandatory = false,
            description = "log performance statistics for feature extractors",
            defaultValue = "false")
    private boolean logFePerformanceStatistics;
    /**
     * Passed straight to ExtractorsUtil.deserializeFeatureExtractors; it is null when not
     * configured.
     */
    @ConfigurationParameter(
            name = "featureExtractorsFolder",
            mandatory = false,
            description = "File with serialized feature extractors")
    private File featureExtractorsFolder;
    /**
     * Chunking implementation class name
     */
    @ConfigurationParameter(name = "chunkingClassOld", mandatory = false, defaultValue = "org.cleartk.ml.chunking.BiesoChunking")
    private Class<? extends Chunking<String, FOCUS_T, CHUNK_TYPE>> chunkingClass;

    /**
     * Filled once by addExtractors and then used for executor init and index collection, so
     * subclasses see the loaded extractors after initialize.
     */
    protected final List<FeatureExtractor> extractors = new ArrayList<FeatureExtractor>();
    protected Map<String, String> initParams = Collections.emptyMap();
    /**
     * Created in initFeatureExtractionExecutor before any extractor is registered with it.
     */
    protected FeatureExtractionExecutor featureExtractionExecutor;
    /**
     * Accumulates index data per extractor in initFeatureExtractorIndexes; a subclass can then
     * read the indexes for its documents.
     */
    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
    protected Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        try {
            // Runs first so the configuration parameter fields are populated before the steps
            // below read them.
            super.initialize(context);
            initFeatureExtractionExecutor();
            initExtractors();
            initFeatureExtractorIndexes();
            createChunkingInstance();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public abstract void process(JCas aJCas) throws AnalysisEngineProcessException;

    protected void initFeatureExtractionExecutor() {
        // Threads are interrupted on timeout only when isTraining() returns true.
        this.featureExtractionExecutor = new SeparateTimeLimitFeatureExtractionExecutor(feTimeLimit, TimeUnit.SECONDS)
                .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
                .setLogStatistics(logFePerformanceStatistics)
                .setInterruptOnTimeout(isTraining()); // we don't interrupt threads in production mode
    }

    protected void initExtractors() throws ResourceInitializationException {
        // Must be set before addExtractors, which copies initParams into the executor's
        // parameters.
        this.initParams = deserializeInitParams();
        try {
            addExtractors(ExtractorsUtil.deserializeFeatureExtractors(featureExtractorsFolder));
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    private Map<String, String> deserializeInitParams() {
        // A missing JSON string gives an empty map rather than null.
        return initParamsJson != null ? GsonUtils.GSON.<Map<String, String>>fromJson(initParamsJson, GsonUtils.TYPE_MAP_STRING_STRING)
                : Collections.emptyMap();
    }

    private void addExtractors(List<Object> extractors) {
        // A null list adds nothing and skips executor.init entirely.
        if (extractors != null) {
            for (Object extractor : extractors) {
                // Any deserialized object that is not a FeatureExtractor makes this cast fail.
                this.extractors.add((FeatureExtractor) extractor);
            }

            // The executor receives a new HashMap, not the possibly immutable initParams map.
            HashMap<String, Object> params = new HashMap<>(initParams);
            featureExtractionExecutor.init(this.extractors, params, indexBuilder, focusTClass);
        }
    }

    protected void createChunkingInstance() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The chunking class needs a (Class, Class, String) constructor; with the defaults this
        // calls BiesoChunking with Token, ExtendedChunk and "chunkType".
        chunking = chunkingClass.getDeclaredConstructor(Class.class, Class.class, String.class).newInstance(focusTClass, scoredAnnotationClass, pathToChunkType);
    }

    protected void initFeatureExtractorIndexes() {
        // The element type is resolved once from the focus class, and each extractor class's
        // indexes are registered under it.
        Class elementType = UimaElementFactory.getInstance().findElementType(focusTClass);
        extractors.forEach(extractor -> {
            Set<IndexData> indexes = LifecycleEventExecutor.getInstance().findIndexes(extractor.getClass());
            indexBuilder.addIndexData(indexes, elementType);
        });
    }

}
