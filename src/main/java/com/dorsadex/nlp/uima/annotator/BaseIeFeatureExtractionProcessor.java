/*
 * Base for information-extraction processors whose settings come from a self-typed Builder. The
 * constructor copies those settings into the processor. initialize then runs a fixed sequence: it
 * creates the time-limited feature extraction executor, then loads extractors. Extractors come
 * either from an object list or by deserializing a folder, and are passed to the executor. Next it
 * registers index data per extractor in the shared indexBuilder, and last it instantiates the
 * chunking class reflectively. The executor must exist before extractors are loaded, since loading
 * calls its init. Subclasses supply build and destroy.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.uima.resource.ResourceInitializationException;

public abstract class BaseIeFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk>
        implements AutoMLProcessor {

    /**
     * Interpreted as seconds, because createFeatureExtractionExecutor passes TimeUnit.SECONDS.
     */
    public static final int FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = 60;

    /**
     * Filled by treatExtractors and never cleared in this class; indexExtractors walks the same
     * list.
     */
    protected final List<FeatureExtractor> extractors = new ArrayList<>();

    protected Map<String, String> initParams = Collections.emptyMap();

    protected AutoMLFeatureExtractionExecutor featureExtractionExecutor;

    /**
     * The same instance is handed to the executor's init and then receives per-extractor index
     * data in indexExtractors.
     */
    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();

    protected AutoMLChunking<String, F, C> chunking;

    protected Class<S> searchTClass;
    /**
     * Used as the focus type for executor init, index registration and the chunking constructor.
     */
    protected Class<F> focusTClass;
    protected Class<C> scoredAnnotationClass;

    private int feTimeLimit;
    private int numOfTimeoutsToBan;
    private boolean logFePerformanceStatistics;
    private File featureExtractorsFolder;
    private List<FeatureExtractor<?>> featureExtractors;
    private Class<? extends AutoMLChunking> chunkingClass;
    private boolean interruptOnTimeout;

    /**
     * B is the concrete builder type, so setters return the subclass builder and chained calls
     * keep access to its own setters.
     */
    public static abstract class Builder<S extends Element, F extends Element, C extends Chunk,
            T extends BaseIeFeatureExtractionProcessor<S, F, C>,
            B extends Builder<S, F, C, T, B>> {

        private Class<S> searchClass;
        private Class<F> focusClass;
        private Class<C> scoredClass;
        private int feTimeLimit = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT;
        /**
         * Default of 3 timeouts, passed unchanged to setNumOfTimeoutsToBan on the executor.
         */
        private int numOfTimeoutsToBan = 3;
        private boolean logFePerformanceStatistics = false;
        private File featureExtractorsFolder;
        private List<FeatureExtractor<?>> featureExtractors;
        /**
         * Default chunking when chunkingClass is never called; any replacement must have a (Class,
         * Class) constructor for createChunking.
         */
        private Class<? extends AutoMLChunking> chunkingClass = AutoMLExpandableBiesoChunking.class;
        private boolean interruptOnTimeout;

        public Builder(Class<S> searchClass, Class<F> focusClass, Class<C> scoredClass) {
            this.searchClass = searchClass;
            this.focusClass = focusClass;
            this.scoredClass = scoredClass;
        }

        public B feTimeLimit(Integer feTimeLimit) {
            // A null argument keeps the current value, so optional boxed settings can be passed
            // straight through.
            if (feTimeLimit != null) {
                this.feTimeLimit = feTimeLimit;
            }
            return (B) this;
        }

        public B numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
            // Same null rule as feTimeLimit: null leaves the default of 3.
            if (numOfTimeoutsToBan != null) {
                this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            }
            return (B) this;
        }

        public B logFePerformanceStatistics(boolean logFePerformanceStatistics) {
            this.logFePerformanceStatistics = logFePerformanceStatistics;
            return (B) this;
        }

        public B featureExtractorsFolder(File featureExtractorsFolder) {
            this.featureExtractorsFolder = featureExtractorsFolder;
            return (B) this;
        }

        /**
         * Extractors given as objects; they take precedence over featureExtractorsFolder.
         */
        public B featureExtractors(List<FeatureExtractor<?>> featureExtractors) {
            // Only the reference is stored; loadExtractors copies it into a new list before use.
            this.featureExtractors = featureExtractors;
            return (B) this;
        }

        public B chunkingClass(Class<? extends AutoMLChunking<String, F, C>> chunkingClass) {
            this.chunkingClass = chunkingClass;
            return (B) this;
        }

        public B interruptOnTimeout(boolean interruptOnTimeout) {
            this.interruptOnTimeout = interruptOnTimeout;
            return (B) this;
        }

        public abstract T build();
    }

    /**
     * All settings are read once from the builder here; the builder itself is not kept.
     */
    public <T extends BaseIeFeatureExtractionProcessor<S, F, C>, B extends Builder<S, F, C, T, B>> BaseIeFeatureExtractionProcessor(
            Builder<S, F, C, T, B> builder) {
        this.searchTClass = builder.searchClass;
        this.focusTClass = builder.focusClass;
        this.scoredAnnotationClass = builder.scoredClass;
        this.feTimeLimit = builder.feTimeLimit;
        this.numOfTimeoutsToBan = builder.numOfTimeoutsToBan;
        this.logFePerformanceStatistics = builder.logFePerformanceStatistics;
        this.featureExtractorsFolder = builder.featureExtractorsFolder;
        this.featureExtractors = builder.featureExtractors;
        this.chunkingClass = builder.chunkingClass;
        this.interruptOnTimeout = builder.interruptOnTimeout;
    }

    @Override
    public void initialize() {
        // Every checked or runtime failure in the four steps is rethrown as SdkException, so
        // callers see a single exception type.
        try {
            // init Feature Extraction Executor
            createFeatureExtractionExecutor();

            loadExtractors();
            // Runs after loading so that extractors already holds every extractor to index.
            indexExtractors();
            createChunking();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public abstract void destroy();

    private void createFeatureExtractionExecutor() {
        featureExtractionExecutor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(
                feTimeLimit, TimeUnit.SECONDS)
                .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
                .setLogStatistics(logFePerformanceStatistics)
                .setInterruptOnTimeout(interruptOnTimeout);
    }

    private void loadExtractors() throws ResourceInitializationException {
        // A non-null object list wins even when a folder is also set; the folder is then never
        // read.
        if (featureExtractors != null) {
            treatExtractors(new ArrayList<>(featureExtractors));
            return;
        }
        try {
            // A deserialization IOException becomes ResourceInitializationException, which
            // initialize then wraps in SdkException.
            treatExtractors(ExtractorsUtil.deserializeFeatureExtractors(featureExtractorsFolder));
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    private void treatExtractors(List<Object> loadedExtractors) {
        // When the loaded list is null, nothing is added and executor init is skipped.
        if (loadedExtractors != null) {
            for (Object loadedExtractor : loadedExtractors) {
                // Each element is cast; a non-FeatureExtractor object throws ClassCastException,
                // surfaced through initialize as SdkException.
                FeatureExtractor fe = (FeatureExtractor) loadedExtractor;
                extractors.add(fe);
            }
            featureExtractionExecutor.init(extractors, indexBuilder, focusTClass);
        }
    }

    private void createChunking()
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The chunking class is built with the focus class and the scored annotation class, in
        // that order.
        chunking = chunkingClass.getDeclaredConstructor(Class.class, Class.class).newInstance(focusTClass,
                scoredAnnotationClass);
    }

    private void indexExtractors() {
        extractors.forEach(fe -> {
            // Index info is looked up by the extractor's runtime class through the
            // LifecycleEventExecutor singleton, then registered against the focus type.
            Set indexInfo = LifecycleEventExecutor.getInstance().findIndexes(fe.getClass());
            indexBuilder.addIndexData(indexInfo, focusTClass);
        });
    }

}
