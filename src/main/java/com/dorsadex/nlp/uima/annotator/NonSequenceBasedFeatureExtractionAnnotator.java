/*
 * A UIMA annotator built on ClearTK that either turns each document into training instances or, at
 * extraction time, scores focus annotations inside each search annotation and turns the
 * per-annotation outcomes into scored chunks. initialize deserializes the feature extractors,
 * registers their cache indexes in indexBuilder, and builds the chunking and the outcome
 * processor; training mode also gets a feature instance creator, and extraction mode can get a
 * checker classifier. process wraps the CAS in a read-only document whose cache uses
 * indexBuilder's indexes, and brackets the work with startDocument and endDocument on the executor
 * that destroy releases. During extraction, chunks can be pruned to the best-scored one per chunk
 * type, and a checker model can label focus annotations inside chunks as correct or incorrect.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.collect.Lists;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.nlp.uima.annotator.instance.DefaultFeatureInstanceCreator;
import com.dorsadex.nlp.uima.api.component.IParentComponentAware;
import com.dorsadex.nlp.uima.api.writer.ICompressionSupportWriter;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryAware;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryProvider;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.feature.executor.FeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.SeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.types.CheckerModelResult;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElementFactory;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.Feature;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.descriptor.ExternalResource;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.CleartkAnnotator;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SEARCH_T is the span searched for focus annotations (Sentence by default), FOCUS_T is the unit
 * that gets scored (Token by default), and CHUNK_TYPE is the scored chunk built from the outcomes.
 */
public class NonSequenceBasedFeatureExtractionAnnotator<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ExtendedChunk> extends CleartkAnnotator<String> {

    public static final String PARAM_FEATURE_EXTRACTORS_FOLDER = "featureExtractorsFolder";
    public static final String PARAM_SCORED_ANNOTATION_CLASS = "scoredAnnotationClass";
    public static final String PARAM_PATH_TO_CHUNK_TYPE = "pathToChunkType";
    public static final String PARAM_LOG_FE_PERFORMANCE_STATISTICS = "logFePerformanceStatistics";
    public static final String PARAM_FILTERED_FEATURES_FILE = "filteredFeaturesFile";
    /**
     * The value is in seconds: initialize passes feTimeLimit to the executor with
     * TimeUnit.SECONDS. It is a String because annotation default values must be strings.
     */
    private static final String FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT = "60";
    private static final Logger logger = LoggerFactory.getLogger(NonSequenceBasedFeatureExtractionAnnotator.class);

    /**
     * Filled once by loadFeatureExtractors in deserialization order. The same list goes to the
     * executor's init, to index registration and to the multi-dictionary wiring.
     */
    protected final List<FeatureExtractor> extractors = new ArrayList<>();
    protected Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;

    /**
     * Only read in training mode, where it is passed unchanged to the feature instance creator.
     */
    @ConfigurationParameter(name = "windowSizeAroundGoldAndNer", mandatory = false,
            description = "Window size around gold chunks and Ner annotators", defaultValue = "-1")
    protected int windowSizeAroundGoldAndNer;

    /**
     * A JSON list of strings, parsed into nerCandidates during initialize; the default "[]" yields
     * an empty list.
     */
    @ConfigurationParameter(name = "nerCandidates", mandatory = false, description = "", defaultValue = "[]")
    protected String nerCandidatesJson;

    protected List<String> nerCandidates;

    @ConfigurationParameter(name = PARAM_FEATURE_EXTRACTORS_FOLDER,
            mandatory = false,
            description = "File with serialized feature extractors")
    private File featureExtractorsFolder;

    @ExternalResource(key = "multiDictionaryProvider", mandatory = false)
    private MultiDictionaryProvider multiDictionaryProvider;

    @ConfigurationParameter(name = "focusTClass", mandatory = false,
            defaultValue = "org.cleartk.token.type.Token")
    protected Class<FOCUS_T> focusTClass;

    @ConfigurationParameter(name = "searchTClass", mandatory = false,
            defaultValue = "org.cleartk.token.type.Sentence")
    protected Class<SEARCH_T> searchTClass;

    /**
     * Instantiated reflectively, so the class must have a constructor taking (Class, Class,
     * String): focus class, scored annotation class and chunk type path.
     */
    @ConfigurationParameter(name = "chunkingClass", mandatory = false,
            defaultValue = "org.cleartk.ml.chunking.BiesoChunking")
    private Class<? extends Chunking<String, FOCUS_T, CHUNK_TYPE>> chunkingClass;

    @ConfigurationParameter(name = PARAM_SCORED_ANNOTATION_CLASS, mandatory = false,
            defaultValue = "com.dorsadex.nlp.uima.types.ExtendedChunk")
    private Class<CHUNK_TYPE> scoredAnnotationClass;

    /**
     * Name of the feature on scoredAnnotationClass that holds the chunk type; it is joined to the
     * class name to look up the feature used when grouping chunks.
     */
    @ConfigurationParameter(name = PARAM_PATH_TO_CHUNK_TYPE, mandatory = false, defaultValue = "chunkType")
    private String pathToChunkType;

    /**
     * When true, extraction removes from the CAS indexes every chunk except the best-scored one of
     * each chunk type.
     */
    @ConfigurationParameter(name = "keepOnlyHighestScoredChunks", mandatory = false, defaultValue = "true")
    protected boolean keepOnlyHighestScoredChunks;

    /**
     * When true, averageScore passes each chunk's average through the logistic function
     * 1/(1+e^-x).
     */
    @ConfigurationParameter(name = "needToNormalizeScores", mandatory = false, defaultValue = "false")
    private boolean needToNormalizeScore = false;

    @ConfigurationParameter(name = "removeDupValueTokens", mandatory = false, defaultValue = "false")
    private boolean removeDupValueTokens = false;

    @ConfigurationParameter(name = "ignoreSameDocument", mandatory = false, defaultValue = "false")
    private boolean ignoreSameDocument;

    @ConfigurationParameter(name = "feInitParams",
            mandatory = false,
            description = "Language model folder used by language model extractors")
    private String initParamsJson;

    @ConfigurationParameter(name = "skipPagesWithoutGolds", mandatory = false, defaultValue = "false")
    private boolean skipPagesWithoutGolds;

    /**
     * Loaded with Class.forName and created through a public no-argument constructor.
     */
    @ConfigurationParameter(name = "sequenceOfOutcomeProcessorClassName", mandatory = false,
            description = "provides the full name of the class that implements ISequenceOfTagsProcessor",
            defaultValue = "com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor")
    private String sequenceOfOutcomeProcessorClassName;

    private ISequenceOfTagsProcessor sequenceOfOutcomeProcessor;
    @ConfigurationParameter(name = "featureExtractorTimeLimit", mandatory = false,
            description = "Feature extractor timeout (seconds), default - 10 seconds",
            defaultValue = FEATURE_EXTRACTOR_TIME_LIMIT_DEFAULT)
    private int feTimeLimit;
    /**
     * Passed to the executor's setNumOfTimeoutsToBan.
     */
    @ConfigurationParameter(name = "numberOfFeatureExtractorTimeoutsToBan", mandatory = false,
            description = "num timeouts to ban",
            defaultValue = "3")
    private int numOfTimeoutsToBan;
    @ConfigurationParameter(name = "compressFeatures", mandatory = false,
            description = "Use compression in feature writer (if supported)", defaultValue = "false")
    private boolean compressFeatures;
    @ConfigurationParameter(name = PARAM_LOG_FE_PERFORMANCE_STATISTICS, mandatory = false,
            description = "log performance statistics for feature extractors", defaultValue = "false")
    private boolean logFePerformanceStatistics;
    @ConfigurationParameter(name = "checkerModelFolder", mandatory = false,
            description = "Path to Checker Model")
    private String checkerModelFolder;
    /**
     * A file of component hashes read into a set for the training instance creator; when this is
     * not set, the creator gets null.
     */
    @ConfigurationParameter(name = PARAM_FILTERED_FEATURES_FILE, mandatory = false)
    private String filteredFeaturesFile;
    /**
     * Only honoured in extraction mode; a failure to load the model is logged, and extraction then
     * runs without the checker.
     */
    @ConfigurationParameter(name = "applyCheckerModelOnExecution", mandatory = false, defaultValue = "false")
    private boolean applyCheckerModel = false;

    /**
     * Replaced by the parsed feInitParams JSON in loadFeatureExtractors, before the executor's
     * init receives it.
     */
    private Map<String, String> initParams = Collections.emptyMap();

    private FeatureExtractionExecutor featureExtractionExecutor;

    /**
     * Collects the indexes each extractor needs; process builds each document's cache from them,
     * and the executor's init receives the same builder.
     */
    protected DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();

    private Optional<CheckerClassifier> checkerClassifier = Optional.empty();

    /**
     * Built only in training mode, and stays null during extraction.
     */
    private DefaultFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> featureInstanceCreator;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        try {
            super.initialize(context);
            // The executor must exist before loadFeatureExtractors, which calls its init.
            // Extractors are interrupted on timeout only while training.
            featureExtractionExecutor = new SeparateTimeLimitFeatureExtractionExecutor(feTimeLimit, TimeUnit.SECONDS)
                    .setNumOfTimeoutsToBan(numOfTimeoutsToBan)
                    .setLogStatistics(logFePerformanceStatistics)
                    .setInterruptOnTimeout(isTraining());

            loadFeatureExtractors();

            // Each extractor's declared indexes are registered against the focus element type, so
            // the cache that process builds holds what the extractors look up.
            Class focusElementType = UimaElementFactory.getInstance().findElementType(focusTClass);
            extractors.forEach(extractor -> indexBuilder.addIndexData(LifecycleEventExecutor.getInstance()
                    .findIndexes(extractor.getClass()), focusElementType));

            // Needs the extractors to be loaded already.
            configureMultiDictionaryExtractors();

            chunking = chunkingClass
                    .getDeclaredConstructor(Class.class, Class.class, String.class)
                    .newInstance(focusTClass, scoredAnnotationClass, pathToChunkType);

            nerCandidates = GsonUtils.GSON.fromJson(nerCandidatesJson, GsonUtils.TYPE_LIST_STRING);

            // The checker is only considered outside training. If construction throws,
            // checkerClassifier stays empty instead of failing initialization.
            if (!isTraining()) {
                if (applyCheckerModel) {
                    try {
                        checkerClassifier = Optional.of(new CheckerClassifier(checkerModelFolder));
                    } catch (Exception e) {
                        logger.warn("Cannot initialize Checker Classifier instance.", e);
                    }
                }
            }

            sequenceOfOutcomeProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceOfOutcomeProcessorClassName).getConstructor().newInstance();

            // The data writer exists only in training mode, so it is wired to this component and
            // given the compression setting only there.
            if (isTraining()) {
                if (dataWriter instanceof IParentComponentAware) {
                    ((IParentComponentAware) dataWriter).setParentComponent(this);
                }

                if (dataWriter instanceof ICompressionSupportWriter) {
                    ((ICompressionSupportWriter) dataWriter).setCompression(compressFeatures);
                }

                Set<Long> filteredFeatures = filteredFeaturesFile != null ?
                        new HashSet<>(FeatureExtractorHashUtils.readComponentHashes(Paths.get(filteredFeaturesFile))) :
                        null;

                featureInstanceCreator = new DefaultFeatureInstanceCreator.Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE>()
                        .searchClass(searchTClass)
                        .focusClass(focusTClass)
                        .scoredAnnotationClass(scoredAnnotationClass)
                        .chunking(chunking)
                        .skipPagesWithoutGolds(skipPagesWithoutGolds)
                        .ignoreSameDocument(ignoreSameDocument)
                        .windowSizeAroundGoldAndNer(windowSizeAroundGoldAndNer)
                        .nerCandidates(nerCandidates)
                        .removeDupValueTokens(removeDupValueTokens)
                        .extractorExecutor(featureExtractionExecutor)
                        .dataWriter(dataWriter)
                        .filteredFeatures(filteredFeatures)
                        .build();
            }

            // instanceof is false for a null classifier, so this only runs when a classifier has
            // been created.
            if (this.classifier instanceof IParentComponentAware) {
                ((IParentComponentAware) this.classifier).setParentComponent(this);
            }
        } catch (Exception ex) {
            // Any failure, including the reflective constructions above, is reported as a
            // ResourceInitializationException.
            throw new ResourceInitializationException(ex);
        }

    }

    public void process(JCas cas) throws AnalysisEngineProcessException {
        try {
            UimaDocument document = UimaIeDocument.fromCas(cas, new ArrayList<>());
            // Documents are read-only and hide gold elements, so extractors work only from the
            // non-gold annotations.
            document.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
            // Requires initialize to have filled indexBuilder.
            document.initializeCache(indexBuilder.getIndexes());

            // startDocument and endDocument enclose both the training and the extraction path for
            // the same document.
            featureExtractionExecutor.startDocument(document, focusTClass);

            if (isTraining()) {
                processTraining(document);
            } else {
                processExtraction(document);
            }

            featureExtractionExecutor.endDocument(document);
        } catch (Exception ex) {
            throw new AnalysisEngineProcessException(ex);
        }
    }

    @Override
    public void destroy() {
        featureExtractionExecutor.destroy();
    }

    /**
     * Only adapters that wrap a MultiDictionaryAware extractor get the provider. The resource is
     * optional, so the value passed may be null.
     */
    private void configureMultiDictionaryExtractors() {
        extractors.stream().filter(extractor -> extractor instanceof FeatureExtractorAdapter && ((FeatureExtractorAdapter) extractor).getFeatureExtractor() instanceof MultiDictionaryAware).forEach(extractor -> {
            ((MultiDictionaryAware) ((FeatureExtractorAdapter) extractor).getFeatureExtractor()).setDictionary(multiDictionaryProvider);
        });
    }

    protected void processTraining(UimaDocument document) throws AnalysisEngineProcessException {
        // Relies on featureInstanceCreator, which is only built when isTraining() was true during
        // initialize.
        featureInstanceCreator.create(document);
    }

    protected List<CHUNK_TYPE> processExtraction(UimaDocument uimaDoc) throws AnalysisEngineProcessException {
        Document d = new Document(uimaDoc.getCas());
        JCas jCas = d.getJCas();

        List<SEARCH_T> searchAnnotations = Lists.newArrayList(d.select(searchTClass));

        List<FOCUS_T> focusAnnotations = new ArrayList<>();
        List<Map<String, Double>> scores = new ArrayList<>();
        // Search annotations are handled one at a time, and the focus annotations covered by each
        // are passed to the executor together.
        for (Annotation sa : searchAnnotations) {
            List<FOCUS_T> tokens = d.selectCovered(focusTClass, sa);
            // Each callback appends a score map and its focus annotation together, so index i
            // refers to the same annotation in both lists. If scoring throws, neither list is
            // appended to, and the error is rethrown as SdkException.
            featureExtractionExecutor.extractFeatures(uimaDoc, tokens, fv -> {
                FOCUS_T focus = (FOCUS_T) fv.getFocusAnnotation();
                try {
                    List<org.cleartk.ml.Feature> features = fv.getAllFeatures();
                    scores.add(classifier.score(features));
                } catch (CleartkProcessingException ex) {
                    throw new SdkException(ex);
                }
                focusAnnotations.add(focus);
            });
        }

        // The outcome processor turns the score maps into outcomes. Later steps read
        // outcomes.get(i) as belonging to focusAnnotations.get(i), so the outcomes must keep the
        // order of scores.
        List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(scores);

        List<String> outcomeNames = outcomes.stream().map(Outcome::getName).collect(Collectors.toList());
        List<CHUNK_TYPE> chunks = chunking.createChunks(jCas, focusAnnotations, outcomeNames);
        assignChunkScores(chunks, focusAnnotations, outcomes);
        if (this.keepOnlyHighestScoredChunks) {
            // The feature is looked up by full name, for example
            // "com.dorsadex.nlp.uima.types.ExtendedChunk:chunkType" with the defaults.
            retainOnlyHighestScoredChunks(
                    chunks,
                    jCas.getTypeSystem().getFeatureByFullName(scoredAnnotationClass.getCanonicalName() + ":" + pathToChunkType));
        }

        Collection<CHUNK_TYPE> newChunks;
        if (this.checkerClassifier.isPresent() && !(newChunks = d.select(scoredAnnotationClass)).isEmpty()) {
            // Each checker result written below is named by the chunk type of the chunk covering
            // its focus annotation.
            Map<Annotation, String> chunkTypes = new HashMap<>();
            // Holds the focus annotations covered by any chunk; a focus annotation covered by two
            // chunks is added twice, and the later chunk's type wins in chunkTypes.
            ArrayList<FOCUS_T> newScores = new ArrayList<>();
            newChunks.forEach(c -> d.selectCovered(focusTClass, c).forEach(f -> {
                newScores.add(f);
                chunkTypes.put(f, c.getChunkType());
            }));
            featureExtractionExecutor.extractFeatures(uimaDoc, newScores, fv -> {
                try {
                    // The main classifier's scores and the features go to the checker. An empty
                    // result means no CheckerModelResult is written for that focus annotation.
                    Map<String, Double> results = classifier.score(fv.getAllFeatures());
                    Optional<Integer> optionalResult = checkerClassifier.get().classify(results, fv.getAllFeatures());
                    optionalResult.ifPresent(integer -> {
                        CheckerModelResult checkerModelResult = new CheckerModelResult(uimaDoc.getCas(),
                                fv.getFocusAnnotation().getBegin(),
                                fv.getFocusAnnotation().getEnd());
                        checkerModelResult.setName(chunkTypes.get(fv.getFocusAnnotation()));
                        // Only an outcome equal to CORRECT_OUTCOME_INTEGER_VALUE is labelled
                        // "correct"; every other integer is labelled "incorrect".
                        checkerModelResult.setValue(
                                CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE.equals(integer) ? "correct" : "incorrect"
                        );
                        checkerModelResult.addToIndexes();
                    });
                } catch (CleartkProcessingException ex) {
                    throw new SdkException(ex);
                }
            });
        }

        // The returned list still holds chunks that pruning removed from the CAS indexes, because
        // pruning does not change the list.
        return chunks;
    }

    /**
     * Groups chunks by their chunk type string, sorts each group by score from highest to lowest,
     * keeps the first and removes the rest from the CAS indexes. For example, type A with scores
     * 0.9 and 0.4 and type B with 0.7 loses only the 0.4 chunk. The sort is stable, so among tied
     * scores the earlier chunk in the list is kept.
     */
    protected void retainOnlyHighestScoredChunks(List<CHUNK_TYPE> chunks, Feature pathToChunkType) {
        chunks.stream()
                .collect(Collectors.groupingBy(s -> s.getFeatureValueAsString(pathToChunkType)))
                .values()
                .forEach(c -> c.stream()
                        .sorted(Comparator.comparing(ScoredAnnotation::getScore).reversed())
                        .skip(1)
                        .forEach(TOP::removeFromIndexes));
    }

    /**
     * Creates the checker when applyCheckerModel is set; on any exception, it logs a warning and
     * leaves checkerClassifier as it was.
     */
    private void initializeCheckerClassifier() {
        if (this.applyCheckerModel) {
            try {
                checkerClassifier = Optional.of(new CheckerClassifier(this.checkerModelFolder));
            } catch (Exception e) {
                logger.warn("Cannot initialize Checker Classifier instance.", e);
            }
        }
    }

    /**
     * Works like the checker step in processExtraction, but names every result with the chunk type
     * of the one chunk returned by selectSingle, not the type of the chunk covering each focus
     * annotation.
     */
    private void applyCheckerModelToChunks(Document d, UimaDocument uimaDoc) {
        Collection<CHUNK_TYPE> newChunks;
        if (this.checkerClassifier.isPresent() && !(newChunks = d.select(scoredAnnotationClass)).isEmpty()) {
            String chunkType = d.selectSingle(scoredAnnotationClass).getChunkType();
            ArrayList<FOCUS_T> newScores = new ArrayList<>();
            newChunks.forEach(c -> newScores.addAll(d.selectCovered(focusTClass, c)));
            featureExtractionExecutor.extractFeatures(uimaDoc, newScores, fv -> {
                try {
                    Map<String, Double> results = classifier.score(fv.getAllFeatures());
                    Optional<Integer> optionalResult = checkerClassifier.get().classify(results, fv.getAllFeatures());
                    optionalResult.ifPresent(integer -> {
                        CheckerModelResult checkerModelResult = new CheckerModelResult(uimaDoc.getCas(),
                                fv.getFocusAnnotation().getBegin(),
                                fv.getFocusAnnotation().getEnd());
                        checkerModelResult.setName(chunkType);
                        checkerModelResult.setValue(
                                CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE.equals(integer) ? "correct" : "incorrect"
                        );
                        checkerModelResult.addToIndexes();
                    });
                } catch (CleartkProcessingException ex) {
                    throw new SdkException(ex);
                }
            });
        }
    }

    /**
     * Assumes chunks and focus annotations are both in document order. startIndex moves forward by
     * the number of scores collected, not to the last matched position. For example, with tokens
     * t0 to t4 where chunk one covers t1 and t2 and chunk two covers t3 and t4: chunk one skips
     * t0, takes t1 and t2, stops at t3, and sets startIndex to 2. Chunk two then skips t2 and
     * takes t3 and t4.
     */
    private void assignChunkScores(List<CHUNK_TYPE> chunks, List<FOCUS_T> predictedOutcomes, List<Outcome> outcomes) {
        int startIndex = 0;
        for (ExtendedChunk chunk : chunks) {
            // a chunk's score is the (optionally normalized) average score of the focus annotations it covers
            List<Double> scoresInTheChunk = collectScoresInChunk(chunk, predictedOutcomes, outcomes, startIndex);
            double score = averageScore(scoresInTheChunk);
            chunk.setScore(score);
            startIndex += scoresInTheChunk.size();
        }
    }

    /**
     * Logistic mapping when normalization is on: a score of 0 gives 0.5, and a score of 2 gives
     * about 0.881.
     */
    private double normalizeScore(double score) {
        if (needToNormalizeScore) {
            return 1.0 / (1.0 + Math.exp(-score));
        } else {
            return score;
        }
    }

    /**
     * An annotation counts only if it lies fully inside the chunk's span. Annotations that lie
     * before the chunk or only partly overlap it are skipped. The scan stops at the first
     * annotation that begins after the chunk ends. Each score is taken from the outcome at the
     * same index as the annotation.
     */
    private static List<Double> collectScoresInChunk(ExtendedChunk chunk, List<? extends Annotation> predictedOutcomes, List<Outcome> outcomes, int lastIndex) {
        List<Double> scoresInTheChunk = new ArrayList<>();
        for (int i = lastIndex; i < predictedOutcomes.size(); i++) {
            Annotation annotation = predictedOutcomes.get(i);
            if (chunk.getBegin() <= annotation.getBegin() && annotation.getEnd() <= chunk.getEnd()) {
                scoresInTheChunk.add(outcomes.get(i).getScore());
            } else if (chunk.getEnd() < annotation.getBegin()) {
                break;
            }
        }
        return scoresInTheChunk;
    }

    /**
     * An empty or null list gives 0.0, or 0.5 after normalization. For example, scores 0.2 and 0.6
     * average to 0.4, which normalizes to about 0.599.
     */
    private double averageScore(List<Double> scoresInChunk) {
        double score = 0.0d;
        if (CollectionUtils.isNotEmpty(scoresInChunk)) {
            score = scoresInChunk.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }
        if (needToNormalizeScore) {
            return 1.0 / (1.0 + Math.exp(-score));
        } else {
            return score;
        }
    }

    /**
     * Does the same as the body of loadFeatureExtractors: a null list adds nothing and leaves the
     * executor without init. An element that is not a FeatureExtractor causes a
     * ClassCastException.
     */
    private void initExtractors(List<Object> deserializedExtractors) {
        if (deserializedExtractors != null) {
            for (Object fe : deserializedExtractors) {
                extractors.add((FeatureExtractor) fe);
            }
            Map<String, Object> executorParams = new HashMap<>();
            executorParams.putAll(initParams);
            featureExtractionExecutor.init(extractors, executorParams, indexBuilder, focusTClass);
        }
    }

    /**
     * With no feInitParams JSON, this returns an empty immutable map.
     */
    private Map<String, String> parseInitParams() {
        if (this.initParamsJson != null) {
            return GsonUtils.GSON.fromJson(this.initParamsJson, GsonUtils.TYPE_MAP_STRING_STRING);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Reads the init parameters before deserializing, because the executor's init receives them. A
     * null deserialization result leaves extractors empty and skips the executor's init. An
     * IOException is wrapped as a ResourceInitializationException.
     */
    private void loadFeatureExtractors() throws ResourceInitializationException {
        initParams = initParamsJson != null ?
                GsonUtils.GSON.fromJson(initParamsJson, GsonUtils.TYPE_MAP_STRING_STRING) :
                Collections.emptyMap();

        List deserializedExtractors;
        try {
            deserializedExtractors = ExtractorsUtil.deserializeFeatureExtractors(featureExtractorsFolder);
            if (deserializedExtractors != null) {

                for (Object fe : deserializedExtractors) {
                    extractors.add((FeatureExtractor) fe);
                }
                // The String map is copied into a Map<String, Object> because that is the
                // parameter type the executor's init takes.
                Map<String, Object> executorParams = new HashMap<>();
                executorParams.putAll(initParams);
                featureExtractionExecutor.init(extractors, executorParams, indexBuilder, focusTClass);
            }
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }
}
