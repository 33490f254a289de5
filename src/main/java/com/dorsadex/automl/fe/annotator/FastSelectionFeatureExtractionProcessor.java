/*
 * Turns each document into per-document feature statistics. initialize builds a time-limited
 * extraction executor, loads the extractors listed in a config folder, and registers the indexes
 * those extractors declare. It then builds a chunking instance by reflection, a minimum-frequency
 * feature filter, and a feature instance creator that holds all of these. process prepares each
 * document as read-only with gold elements hidden and its cache built from the registered indexes,
 * and runs the creator between the executor's startDocument and endDocument. Every document shares
 * the executor and the filter executor. getFilteredFeatures stops the filter and returns its
 * filtered feature set, and destroy releases the executor.
 */
package com.dorsadex.automl.fe.annotator;

import com.google.common.collect.ImmutableList;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.automl.fe.instance.AutoMlFastIeFeatureInstanceCreator;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.filter.AutoMLMinFrequencyFilter;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts features and stores them in files.
 *
 * @param <S> search annotation, by specified annotations feature instances created.
 * @param <F> focus annotation, on specified annotations features extracted.
 * @param <C> scored by annotation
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
    /**
     * Per-document aggregated results go here; initialize creates the folder if it is absent and
     * hands it to the creator as a Path.
     */
    private String feResultFolder;
    private Class<F> focusTClass;
    private Class<S> searchTClass;
    private Class<? extends AutoMLChunking<String, F, C>> chunkingClass;
    private Class<C> scoredAnnotationClass;
    /**
     * Passed to the creator, which applies it both to the aggregated CSV and to the feature row
     * files.
     */
    private boolean compressFeatures;
    /**
     * Time limit for each extraction, in seconds, because createFeatureExtractionExecutor builds
     * the executor with TimeUnit.SECONDS; the builder default is 60.
     */
    private int feTimeLimit;
    private int numOfTimeoutsToBan;
    /**
     * Threshold for the AutoMLMinFrequencyFilter created in initialize; the builder default is 10.
     */
    private int minFeaturesFrequency;
    /**
     * Optional; when it is null the creator gets a null row folder and writes no feature row
     * files.
     */
    private String feFeatureResultFolder;
    private List<ElementFilter<S, F>> elementFilters;
    /**
     * Values of zero or less leave the creator's window filter out; the builder default is -1.
     */
    private int windowSizeAroundGoldAndNer;
    /**
     * Must be a JSON array of strings; initialize parses it with Gson into the creator's NER
     * candidates, and the creator's builder turns a null result into an empty set.
     */
    private String nerCandidatesJson;
    private boolean removeDupValueTokens;
    private boolean ignoreSameDocument;
    private boolean skipPagesWithoutGolds;
    /**
     * Maps each extractor instance to its generated id and is filled only by
     * loadFeatureExtractors. The creator receives this same map and files each extractor's results
     * under that id.
     */
    private final Map<FeatureExtractor, String> extractors = new HashMap<>();
    /**
     * Collects the indexes that the extractors declare; process builds every document's cache from
     * it, so registerIndexes must run before the first document.
     */
    private DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
    private AutoMlFastIeFeatureInstanceCreator<S, F, C> featureInstanceCreator;
    private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

    /**
     * Copies every builder value as it stands. initialize later needs feConfigFolder,
     * feResultFolder and chunkingClass to be non-null, and a null there fails inside its try block
     * and comes out as SdkException.
     */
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
        this.feFeatureResultFolder = builder.feFeatureResultFolder;
        this.elementFilters = builder.elementFilters;
        this.windowSizeAroundGoldAndNer = builder.windowSizeAroundGoldAndNer;
        this.nerCandidatesJson = builder.nerCandidatesJson;
        this.removeDupValueTokens = builder.removeDupValueTokens;
        this.ignoreSameDocument = builder.ignoreSameDocument;
        this.skipPagesWithoutGolds = builder.skipPagesWithoutGolds;
    }

    /**
     * Runs once before any document. The executor must exist before loadFeatureExtractors, which
     * calls its init. registerIndexes must come after the loading because it walks the extractors
     * map, which is empty until then. Checked exceptions such as IOException or reflective
     * failures are wrapped as SdkException.
     */
    @OnInit
    public void initialize() throws SdkException {
        try {
            // Creating executor
            createFeatureExtractionExecutor();

            // Initializing extractors and executor
            loadFeatureExtractors();

            logger.info("Found {} feature extractors", extractors.size());

            registerIndexes();


            // The chunking class needs a declared constructor taking (Class, Class), and it is
            // called with the focus and scored classes; a missing or inaccessible constructor
            // throws a reflective exception that the generic catch wraps.
            final AutoMLChunking<String, F, C> chunking = chunkingClass.getDeclaredConstructor(Class.class, Class.class)
                    .newInstance(focusTClass, scoredAnnotationClass);

            // Creating directories if absent
            final Path resultPath = Paths.get(feResultFolder);
            // Does nothing when the folder already exists, so running initialize again over the
            // same folder is harmless.
            Files.createDirectories(resultPath);

            // Creating filters
            featuresFilterExecutor = new AutoMLFeaturesFilterExecutor(ImmutableList.of(
                    new AutoMLMinFrequencyFilter(minFeaturesFrequency)
            ));

            // Initializing instance creator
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
                    .featureResultFolder(feFeatureResultFolder == null ? null : Paths.get(feFeatureResultFolder))
                    .elementFilters(elementFilters)
                    .skipPagesWithoutGolds(skipPagesWithoutGolds)
                    .ignoreSameDocument(ignoreSameDocument)
                    .removeDupValueTokens(removeDupValueTokens)
                    .windowSizeAroundGoldAndNer(windowSizeAroundGoldAndNer,
                            GsonUtils.GSON.fromJson(nerCandidatesJson, GsonUtils.TYPE_LIST_STRING))
                    .build();
        } catch (SdkException e) {
            // Rethrown unchanged so that SDK failures are not wrapped a second time by the generic
            // branch below.
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }


    /**
     * Expects an AutoMLDocument, and any other Document fails the cast and surfaces as
     * SdkException. The mode and cache are set before extraction so extractors see a read-only
     * view without gold elements that still has the registered indexes. startDocument and
     * endDocument bracket create, which extracts through this same executor.
     */
    @Override
    public void process(Document document) throws SdkException {
        try {
            AutoMLDocument autoMlDocument = (AutoMLDocument) document;
            autoMlDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
            autoMlDocument.initializeCache(indexBuilder.getIndexes());

            featureExtractionExecutor.startDocument(document, focusTClass);
            featureInstanceCreator.create(document);
            featureExtractionExecutor.endDocument(document);
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }


    /**
     * Releases the extraction executor that all processed documents shared.
     */
    @OnDestroy
    public void destroy() throws SdkException {
        featureExtractionExecutor.destroy();
    }

    /**
     * Stops the filter executor before reading it, so this belongs after the last document; the
     * creator passes every extracted feature set to this same executor.
     */
    public Set<Long> getFilteredFeatures() {
        featuresFilterExecutor.stop();
        return featuresFilterExecutor.getFilteredFeatures();
    }

    /**
     * Asks the lifecycle executor for the indexes declared on each extractor's class and records
     * them against the focus class; an empty extractor map registers nothing.
     */
    private void registerIndexes() {
        extractors.keySet().forEach(
                value -> {
                    final Set indexes = LifecycleEventExecutor.getInstance().findIndexes(value.getClass());
                    indexBuilder.addIndexData(indexes, focusTClass);
                });
    }

    /**
     * Each extraction is bounded by feTimeLimit seconds and interrupted on timeout, and
     * numOfTimeoutsToBan is passed to setNumOfTimeoutsToBan unchanged.
     */
    private void createFeatureExtractionExecutor() {
        featureExtractionExecutor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(feTimeLimit, TimeUnit.SECONDS)
                .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
                .setInterruptOnTimeout(true);
    }

    /**
     * Reads extractor-ids.txt and parameters.json from feConfigFolder and keeps only the
     * configured extractors whose generated id is listed. It then initialises the executor with
     * them, the shared index builder and the focus class.
     */
    private void loadFeatureExtractors() {
        final Path path = Paths.get(feConfigFolder);

        // Copied into a mutable set because matched ids are removed below.
        Set<String> extractorIds = new HashSet<>(ComponentRegisterUtils.readComponentIds(path.resolve("extractor-ids.txt")));

        Map<String, Object> parameters = ParameterSerializationUtil.loadParameters(
                path.resolve("parameters.json").toFile()
        );
        // The "FE" entry must hold a list of FeatureExtractor instances; if the entry is absent
        // the lookup gives null and the loop throws.
        for (FeatureExtractor fe : (List<FeatureExtractor>) parameters.get("FE")) {
            String extractorId = ComponentRegisterUtils.generateId(fe);

            if (extractorIds.contains(extractorId)) {
                extractors.put(fe, extractorId);
                // Removing the matched id sends a later extractor with the same id to the warning
                // branch, so each listed id keeps at most one extractor. Example: ids {a, b} with
                // FE list a, a, c keeps only the first a. The second a and c are logged, and b
                // stays unmatched without a warning.
                extractorIds.remove(extractorId);
            } else {
                logger.warn("Feature extractor with id = {} could not be found in extractors set", extractorId);
            }
        }

        // The list follows the HashMap's iteration order, which is not the order of the FE list.
        featureExtractionExecutor.init(new ArrayList<>(extractors.keySet()), indexBuilder, focusTClass);
    }

    /**
     * Collects the processor's settings. The search, focus and scored classes are fixed in the
     * constructor, and the rest come from chained setters. The Integer setters ignore null, so
     * their defaults survive optional configuration.
     */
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
         * Defaults: 60 seconds per extraction, 3 timeouts for the ban setting, minimum feature
         * frequency 10.
         */
        private int feTimeLimit = 60;
        private int numOfTimeoutsToBan = 3;
        private int minFeaturesFrequency = 10;
        private String feFeatureResultFolder;
        private List<ElementFilter<S, F>> elementFilters;
        /**
         * -1 keeps the window filter off, and "[]" parses to an empty NER candidate list.
         */
        private int windowSizeAroundGoldAndNer = -1;
        private String nerCandidatesJson = "[]";
        private boolean removeDupValueTokens;
        private boolean ignoreSameDocument;
        private boolean skipPagesWithoutGolds;

        public Builder(Class<S> searchClass, Class<F> focusClass, Class<C> scoredClass) {
            this.searchClass = searchClass;
            this.focusClass = focusClass;
            this.scoredClass = scoredClass;
        }

        public Builder<S, F, C> feRegistryFolder(String feRegistryFolder) {
            this.feRegistryFolder = feRegistryFolder;
            return this;
        }

        public Builder<S, F, C> feConfigFolder(String feConfigFolder) {
            this.feConfigFolder = feConfigFolder;
            return this;
        }

        public Builder<S, F, C> subModelName(String subModelName) {
            this.subModelName = subModelName;
            return this;
        }

        public Builder<S, F, C> feResultFolder(String feResultFolder) {
            this.feResultFolder = feResultFolder;
            return this;
        }

        public Builder<S, F, C> chunkingClass(Class<? extends AutoMLChunking<String, F, C>> chunkingClass) {
            this.chunkingClass = chunkingClass;
            return this;
        }

        public Builder<S, F, C> compressFeatures(boolean compressFeatures) {
            this.compressFeatures = compressFeatures;
            return this;
        }

        /**
         * A null argument keeps the current value, so a missing optional setting can be passed
         * straight through.
         */
        public Builder<S, F, C> minFeaturesFrequency(Integer minFeaturesFrequency) {
            if (minFeaturesFrequency != null) {
                this.minFeaturesFrequency = minFeaturesFrequency;
            }
            return this;
        }

        /**
         * Null keeps the 60-second default.
         */
        public Builder<S, F, C> feTimeLimit(Integer feTimeLimit) {
            if (feTimeLimit != null) {
                this.feTimeLimit = feTimeLimit;
            }
            return this;
        }

        /**
         * Null keeps the default of 3.
         */
        public Builder<S, F, C> numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
            if (numOfTimeoutsToBan != null) {
                this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            }
            return this;
        }

        /**
         * Same as feResultFolder: the per-document heuristic statistics (TP/FP per feature) that
         * ApplyHeuristicFESearchTask reads.
         */
        public Builder<S, F, C> feHeuristicsResultFolder(String feHeuristicsResultFolder) {
            // Delegates to feResultFolder, so whichever of the two setters runs last decides the
            // folder.
            return feResultFolder(feHeuristicsResultFolder);
        }

        /**
         * Folder for the per-document feature rows that FeatureFilteringIeTask reads.
         */
        public Builder<S, F, C> feFeatureResultFolder(String feFeatureResultFolder) {
            this.feFeatureResultFolder = feFeatureResultFolder;
            return this;
        }

        /**
         * A null list is stored as null; the creator's builder then keeps its empty default.
         */
        public Builder<S, F, C> elementFilters(List<ElementFilter<S, F>> elementFilters) {
            this.elementFilters = elementFilters;
            return this;
        }

        /**
         * Zero or a negative value leaves UseElementsOnlyAroundGoldAndNerFilter out of the
         * creator's default filters.
         */
        public Builder<S, F, C> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
            this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
            return this;
        }

        /**
         * Parsed only in initialize, so malformed JSON fails there rather than here.
         */
        public Builder<S, F, C> nerCandidatesJson(String nerCandidatesJson) {
            this.nerCandidatesJson = nerCandidatesJson;
            return this;
        }

        public Builder<S, F, C> removeDupValueTokens(boolean removeDupValueTokens) {
            this.removeDupValueTokens = removeDupValueTokens;
            return this;
        }

        public Builder<S, F, C> ignoreSameDocument(boolean ignoreSameDocument) {
            this.ignoreSameDocument = ignoreSameDocument;
            return this;
        }

        public Builder<S, F, C> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
            this.skipPagesWithoutGolds = skipPagesWithoutGolds;
            return this;
        }

        /**
         * Each call makes a new processor from the current values; the element filter list is
         * shared by reference rather than copied.
         */
        public FastSelectionFeatureExtractionProcessor<S, F, C> build() {
            return new FastSelectionFeatureExtractionProcessor<>(this);
        }
    }
}
