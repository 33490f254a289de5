/*
 * Runs configured feature extractors over each document and passes the results to an instance
 * creator, which writes instances for focus elements to a result folder, with a minimum-frequency
 * filter applied to the features. initialize has to run first: it opens the component registry,
 * builds a time-limited extraction executor, resolves the extractor ids listed in the config
 * folder into extractor objects, gathers the indexes those extractors declare, and instantiates
 * the chunking class by reflection. For each document, process primes the document cache with
 * those indexes and wraps instance creation in the executor's startDocument and endDocument calls.
 * getFilteredFeatures stops the filter and returns its set of Long ids.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableList;
import com.dorsadex.automl.fe.instance.AutoMlFastIeFeatureInstanceCreator;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances with focus element for later selection.
 */
public class FastSelectionFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk> implements AutoMLProcessor {

    public static final String PARAM_SCORED_ANNOTATION_CLASS = "scoredAnnotationClass";
    public static final String PARAM_PATH_TO_CHUNK_TYPE = "pathToChunkType";
    public static final String PARAM_FE_CONFIG_FOLDER = "feConfigFolder";
    public static final String PARAM_FE_REGISTRY = "feRegistryFolder";
    public static final String SUB_MODEL_NAME = "subModelName";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private String feRegistryFolder;
    private String feConfigFolder;
    private String subModelName;
    private String feResultFolder;
    private Class<F> focusTClass;
    private Class<S> searchTClass;
    private Class<? extends AutoMLChunking<String, F, C>> chunkingClass;
    private Class<C> scoredAnnotationClass;
    private boolean compressFeatures;
    /**
     * Time limit handed to the extraction executor and read there as seconds; the builder's
     * default is 60.
     */
    private int feTimeLimit;
    /**
     * Passed to the executor's setNumOfTimeoutsToBan; the builder's default is 3.
     */
    private int numOfTimeoutsToBan;
    /**
     * Threshold given to AutoMLMinFrequencyFilter; the builder's default is 10.
     */
    private int minFeaturesFrequency;
    /**
     * Maps each loaded extractor to the registry id it was found under; as a HashMap, it does not
     * iterate in the order of the id file.
     */
    private final Map<FeatureExtractor, String> extractors = new HashMap<>();
    /**
     * Gathers index data for every extractor in initExtractorIndexes; the same builder goes to the
     * executor and supplies the indexes that prime each document's cache.
     */
    private DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
    private AutoMlFastIeFeatureInstanceCreator<S, F, C> featureInstanceCreator;
    private ComponentRegister componentRegister;
    private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

    public FastSelectionFeatureExtractionProcessor(Builder<S, F, C> builder) {
        this.chunkingClass = builder.chunkingClass;
        this.searchTClass = builder.searchClass;
        this.focusTClass = builder.focusClass;
        this.scoredAnnotationClass = builder.scoredClass;
        this.feRegistryFolder = builder.feRegistryFolder;
        this.feConfigFolder = builder.feConfigFolder;
        this.subModelName = builder.subModelName;
        this.feResultFolder = builder.feResultFolder;
        this.compressFeatures = builder.compressFeatures;
        this.feTimeLimit = builder.feTimeLimit;
        this.numOfTimeoutsToBan = builder.numOfTimeoutsToBan;
        this.minFeaturesFrequency = builder.minFeaturesFrequency;
    }

    @OnInit
    public void initialize() {
        try {
            // The registry has to exist before initFeatureExtractors, which looks ids up in it.
            componentRegister = new ComponentRegister(Paths.get(feRegistryFolder));

            // Order matters: the executor is created before initFeatureExtractors calls its init,
            // and the extractor map is filled before initExtractorIndexes reads it.
            createFeatureExtractionExecutor();
            initFeatureExtractors();
            logger.info("Found {} feature extractors", extractors.size());
            initExtractorIndexes();

            // The chunking class must declare a constructor taking two Class arguments, which
            // receives the focus class and the scored annotation class; any reflection failure
            // ends initialisation with an SdkException.
            AutoMLChunking<String, F, C> chunking = chunkingClass.getDeclaredConstructor(Class.class, Class.class)
                    .newInstance(focusTClass, scoredAnnotationClass);

            Path resultPath = Paths.get(feResultFolder);
            // Creates the result folder along with any missing parents; a folder that already
            // exists is accepted.
            Files.createDirectories(resultPath);

            featuresFilterExecutor = new AutoMLFeaturesFilterExecutor(ImmutableList.of(new AutoMLMinFrequencyFilter(minFeaturesFrequency)));
            featureInstanceCreator = new AutoMlFastIeFeatureInstanceCreator.Builder<S, F, C>()
                    .searchClass(searchTClass)
                    .focusClass(focusTClass)
                    .scoredAnnotationClass(scoredAnnotationClass)
                    .chunking(chunking)
                    .extractors(extractors)
                    .extractorExecutor(featureExtractionExecutor)
                    .compressFeatures(compressFeatures)
                    .feResultFolder(resultPath)
                    .featuresFilterExecutor(featuresFilterExecutor)
                    .build();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void process(Document document) {
        try {
            AutoMLDocument automlDocument = (AutoMLDocument) document;
            // The document is made read-only with gold elements hidden while features are
            // extracted.
            automlDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));

            // The cache is built from the indexes of every extractor before extraction starts.
            automlDocument.initializeCache(indexBuilder.getIndexes());
            // startDocument and endDocument wrap the instance creation for each document; an
            // AnalysisEngineProcessException from these calls is rethrown as an SdkException.
            featureExtractionExecutor.startDocument(document, focusTClass);
            featureInstanceCreator.create(document);
            featureExtractionExecutor.endDocument(document);
        } catch (AnalysisEngineProcessException e) {
            throw new SdkException(e);
        }
    }

    @OnDestroy
    public void destroy() {
        featureExtractionExecutor.destroy();
    }

    public Set<Long> getFilteredFeatures() {
        // The filter is stopped before its set is read, so this call comes after processing has
        // finished.
        this.featuresFilterExecutor.stop();
        return this.featuresFilterExecutor.getFilteredFeatures();
    }

    private void initExtractorIndexes() {
        extractors.keySet().forEach(fe -> {
            // Asks the lifecycle executor which indexes each extractor class declares and
            // registers them against the focus class.
            Set classes = LifecycleEventExecutor.getInstance().findIndexes(fe.getClass());
            indexBuilder.addIndexData(classes, focusTClass);
        });
    }

    private void createFeatureExtractionExecutor() {
        // The limit is interpreted in seconds, and interrupt-on-timeout is switched on for this
        // executor.
        featureExtractionExecutor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(feTimeLimit, TimeUnit.SECONDS)
                .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
                .setInterruptOnTimeout(true);
    }

    private void initFeatureExtractors() {
        // Ids are read from extractor-ids.txt inside the config folder.
        Collection<String> componentIds = ComponentRegisterUtils.readComponentIds(
                Paths.get(feConfigFolder).resolve("extractor-ids.txt"));

        for (String id : componentIds) {
            Optional<?> extractor = componentRegister.find(id);

            // Ids the registry cannot resolve are skipped; a found component that is not a
            // FeatureExtractor makes the cast throw. When two ids resolve to the same extractor
            // object, one entry remains and it holds the later id.
            extractor.ifPresent(it -> extractors.put((FeatureExtractor) it, id));
        }

        // The executor receives a new list of the extractors together with the index builder and
        // the focus class.
        featureExtractionExecutor.init(new ArrayList<>(extractors.keySet()), indexBuilder, focusTClass);
    }

    public static class Builder<S extends Element, F extends Element, C extends Chunk> {

        private Class<S> searchClass;
        private Class<F> focusClass;
        private Class<C> scoredClass;
        private String feRegistryFolder;
        private String feConfigFolder;
        private String subModelName;
        private String feResultFolder;
        private Class<? extends AutoMLChunking<String, F, C>> chunkingClass;
        private boolean compressFeatures;
        /**
         * With the defaults, the executor gets 60 seconds and 3 timeouts and the filter gets 10;
         * the Integer setters below keep these values when passed null.
         */
        private int feTimeLimit = 60;
        private int numOfTimeoutsToBan = 3;
        private int minFeaturesFrequency = 10;

        /**
         * The three element classes are fixed here; the folders and the chunking class have no
         * defaults and must be set before build, because initialize resolves paths and
         * instantiates the chunking class from them.
         */
        public Builder(Class<S> search, Class<F> focus, Class<C> scored) {
            this.searchClass = search;
            this.focusClass = focus;
            this.scoredClass = scored;
        }

        public Builder<S, F, C> feRegistryFolder(String feRegistryFolder) {
            this.feRegistryFolder = feRegistryFolder;
            return this;
        }

        public Builder<S, F, C> feConfigFolder(String feConfigFolder) {
            this.feConfigFolder = feConfigFolder;
            return this;
        }


        public Builder<S, F, C> subModelName(String currentGroupFolderName) {
            this.subModelName = currentGroupFolderName;
            return this;
        }

        public Builder<S, F, C> feResultFolder(String feResultFolder) {
            this.feResultFolder = feResultFolder;
            return this;
        }

        public Builder<S, F, C> chunkingClass(Class<? extends AutoMLChunking<String, F, C>> chunking) {
            this.chunkingClass = chunking;
            return this;
        }

        public Builder<S, F, C> compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        public Builder<S, F, C> minFeaturesFrequency(Integer minFeaturesFrequency) {
            if (minFeaturesFrequency != null) {
                this.minFeaturesFrequency = minFeaturesFrequency;
            }
            return this;
        }

        public Builder<S, F, C> feTimeLimit(Integer feTimeLimit) {
            if (feTimeLimit != null) {
                this.feTimeLimit = feTimeLimit;
            }
            return this;
        }

        public Builder<S, F, C> numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
            if (numOfTimeoutsToBan != null) {
                this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            }
            return this;
        }

        public FastSelectionFeatureExtractionProcessor<S, F, C> build() {
            return new FastSelectionFeatureExtractionProcessor<>(this);
        }
    }

}
