/*
 * Runs a classifier stored in a jar over each document and writes the resulting chunks back as
 * annotations. initialize must run before process: it loads the classifier and, if configured, a
 * checker model, a feature importance service and a feature adapter, and it creates the
 * tag-sequence processor by reflection. For each searched element, the features of its covered
 * focus elements are extracted, adapted and scored. The ordered score maps become outcome names,
 * the inherited chunking turns those into chunks, and ChunkScoreCalculator scores the chunks. The
 * chunks are added to the document, can then be checked focus element by focus element by the
 * checker model, and feature weights can be stored as a document attribute.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.ie.sequence.ISequenceOfTagsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.nlp.uima.annotator.util.ChunkScoreCalculator;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.statistics.IeLiblinearFeatureImportanceService;
import com.dorsadex.vds.nlp.component.explanation.util.ExplanationUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.mlbridge.ml.classifier.factory.JarClassifierFactory;
import com.dorsadex.vds.nlp.model.checker.CheckerClassifier;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cleartk.ml.CleartkProcessingException;
import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionIeFeatureExtractionProcessor<S extends Element, F extends Element, C extends Chunk>
        extends BaseIeFeatureExtractionProcessor<S, F, C> {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Created in initialize from sequenceOfOutcomeProcessorClassName; it turns the ordered
     * per-focus-element score maps into one Outcome per map.
     */
    private ISequenceOfTagsProcessor sequenceOfOutcomeProcessor;
    /**
     * Stays empty when applyCheckerModel is false or the checker model fails to load; either way
     * extractAndChunk skips the checker pass.
     */
    private Optional<CheckerClassifier> checkerClassifier = Optional.empty();
    /**
     * Loaded from classifierJarPath in initialize; score maps each outcome name to a score for one
     * focus element's features.
     */
    private Classifier<String> classifier;

    private final String classifierJarPath;
    /**
     * When true, each document receives at most one chunk, the one with the highest score.
     */
    private final boolean keepOnlyHighestScoredChunks;
    /**
     * Handed to ChunkScoreCalculator with each document's chunks.
     */
    private final boolean needToNormalizeScore;
    // todo: it should be a scoring sequence of tags processor
    private final String sequenceOfOutcomeProcessorClassName;
    private final String checkerModelFolder;
    /**
     * Read only in initialize; checkerModelFolder is used only when this is true.
     */
    private final boolean applyCheckerModel;
    private final String featureAdapterClassName;
    /**
     * Null when no adapter class is configured; the features are then scored as extracted.
     */
    private ContinuousFeatureAdapter featureAdapter;
    /**
     * Its code names the document attribute that carries the feature importance of this field's
     * model.
     */
    private final FieldInfo fieldInfo;
    private final boolean enableFeatureImportance;
    /**
     * Handed to the feature importance service as is and may be null.
     */
    private final Integer featureImportanceCount;
    /**
     * Null unless enableFeatureImportance is set.
     */
    private IeLiblinearFeatureImportanceService featureImportanceService;

    /**
     * Only copies settings; the classifier, checker, adapter, sequence processor and importance
     * service are built in initialize, so process fails with null fields if it runs first.
     */
    private ExecutionIeFeatureExtractionProcessor(ExecutionIeFeatureExtractionProcessor.Builder builder) {
        super(builder);

        this.keepOnlyHighestScoredChunks = builder.keepOnlyHighestScoredChunks;
        this.needToNormalizeScore = builder.needToNormalizeScore;
        this.sequenceOfOutcomeProcessorClassName = builder.sequenceOfOutcomeProcessorClassName;
        this.checkerModelFolder = builder.checkerModelFolder;
        this.applyCheckerModel = builder.applyCheckerModel;
        this.classifierJarPath = builder.classifierJarPath;
        this.featureAdapterClassName = builder.featureAdapterClassName;
        this.fieldInfo = builder.fieldInfo;
        this.enableFeatureImportance = builder.enableFeatureImportance;
        this.featureImportanceCount = builder.featureImportanceCount;
    }

    @OnInit
    @Override
    public void initialize() {
        // Every failure in this block is rethrown as SdkException, except a checker model failure,
        // which is only logged.
        try {
            super.initialize();

            try {
                JarClassifierFactory<String> factory = new JarClassifierFactory<>();
                factory.setClassifierJarPath(classifierJarPath);
                // Nothing here verifies that the jar's classifier yields String outcomes.
                classifier = factory.createClassifier();
            } catch (IOException e) {
                throw new SdkException(e);
            }

            // A checker that cannot be built leaves checkerClassifier empty instead of failing, so
            // the rest of the pipeline still runs.
            if (applyCheckerModel) {
                try {
                    checkerClassifier = Optional.of(new CheckerClassifier(checkerModelFolder));
                } catch (Exception e) {
                    logger.warn("Cannot initialize Checker Classifier instance.", e);
                }
            }

            // The importance service reads the same jar as the classifier; when this flag is false
            // the field stays null, and extractAndChunk uses that null as its switch.
            if (enableFeatureImportance) {
                featureImportanceService = new IeLiblinearFeatureImportanceService(classifierJarPath);
                featureImportanceService.setFeatureImportanceCount(featureImportanceCount);
            }

            // The class must have a public no-argument constructor and be a
            // ContinuousFeatureAdapter; a missing class or constructor or a wrong type ends in
            // SdkException.
            if (featureAdapterClassName != null) {
                featureAdapter = (ContinuousFeatureAdapter) Class.forName(featureAdapterClassName)
                        .getConstructor()
                        .newInstance();
            }

            // The builder ignores a null name and starts from a default, so Class.forName always
            // receives a name unless the default itself is changed to null.
            sequenceOfOutcomeProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceOfOutcomeProcessorClassName)
                    .getConstructor()
                    .newInstance();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public void process(Document document) {
        try {
            // Only AutoMLDocument is accepted; any other Document type fails this cast and
            // surfaces as SdkException.
            AutoMLDocument autoMLDocument = (AutoMLDocument) document;
            // The document is read-only while features are extracted; extractAndChunk makes it
            // writable only to add annotations and makes it read-only again at its end.
            autoMLDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
            // The cache is built from the index builder's indexes before any findAll or
            // findCovered lookup runs on this document.
            autoMLDocument.initializeCache(indexBuilder.getIndexes());
            // startDocument and endDocument bracket one document; if extractAndChunk throws,
            // endDocument is not reached.
            featureExtractionExecutor.startDocument(autoMLDocument, focusTClass);
            extractAndChunk(autoMLDocument);
            featureExtractionExecutor.endDocument(autoMLDocument);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    @OnDestroy
    public void destroy() {

        // The feature extraction executor is released first, whatever the classifier type.
        featureExtractionExecutor.destroy();

        // Only classifiers that implement Closeable are closed; a failed close is logged so
        // destroy still completes.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                logger.warn("Failed to close classifier.", e);
            }
        }
    }

    /**
     * scores and focusElements are filled in the same callback, so entry i of scores belongs to
     * entry i of focusElements; the sequence processor, chunking and ChunkScoreCalculator all
     * depend on this alignment and on the order of searched elements.
     */
    private void extractAndChunk(AutoMLDocument autoMLDocument) {
        List<S> searchedElements = new ArrayList<>(autoMLDocument.findAll(searchTClass));
        List<F> focusElements = new ArrayList<>();

        List<Map<String, Double>> scores = new ArrayList<>();
        for (S searchedElement : searchedElements) {
            // Focus elements are looked up per searched element, so a focus element covered by two
            // searched elements is extracted and scored twice.
            List coveredFocusElements = autoMLDocument.findCovered(focusTClass, searchedElement);

            featureExtractionExecutor.extractFeatures(autoMLDocument, coveredFocusElements, focusFeatures -> {

                //todo: It's not clear now what kind of elements do we expect
                List<org.cleartk.ml.Feature> cleartkFeatures = focusFeatures.getAllFeatures().stream().map(FeatureConverter::convertSdkFeatureToCleartk).collect(Collectors.toList());
                // Features go through the same conversion and adapter as in scoreCheckerFeatures
                // before the classifier scores them, yielding one map from outcome name to score
                // for this focus element.
                Map<String, Double> score = classifier.score(FeatureConverter.convertCleartkToSdkFeatures(adapt(cleartkFeatures)));
                scores.add(score);
                // Importance statistics are collected per token and per document id, with the same
                // score map the sequence uses.
                if (featureImportanceService != null) {
                    featureImportanceService.addStatisticsToFeatures((Map) focusFeatures.getExtractorFeatures(),
                            (Token) focusFeatures.getFocusElement(), score, autoMLDocument.getId());
                }
                focusElements.add((F) focusFeatures.getFocusElement());
            });
        }
        // Writable from here on, because chunks, checker results and the importance attribute are
        // all added below.
        autoMLDocument.setMode(new DocumentMode().readOnly(false).showGoldElements(false));

        // One Outcome comes back per score map, in order; Outcome names are what chunking reads.
        List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(scores);
        List<String> outcomeNames = outcomes.stream().map(Outcome::getName).collect(Collectors.toList());

        List<C> chunks = chunking.createChunks(autoMLDocument, focusElements, outcomeNames);

        // Chunks get their scores from the outcomes of the focus elements they cover, normalized
        // only when needToNormalizeScore is set.
        List<C> chunksWithScores = new ChunkScoreCalculator<>(chunks, focusElements, outcomes, needToNormalizeScore).calculateChunksScore();

        // Sorting by descending score and keeping one: chunks scored 0.4, 0.9 and 0.7 leave only
        // the 0.9 chunk. The sort is stable, so among equal scores the first chunk in the list
        // wins, and an empty list stays empty.
        if (keepOnlyHighestScoredChunks) {
            // todo: check if there is a chunk with the same start index and end index
            chunksWithScores = chunksWithScores.stream().sorted(Comparator.comparing(Chunk::getScore).reversed()).limit(1)
                    .collect(Collectors.toList());
        }

        // Each chunk's data value is its covered text; for example begin 4 and end 9 take the five
        // characters from index 4 to 8 of the chunk's document text.
        chunksWithScores.forEach(chunk -> autoMLDocument.add(Chunk.descriptor()
                .setBegin(chunk.getBegin())
                .setEnd(chunk.getEnd())
                .setChunkType(chunk.getChunkType())
                .setScore(chunk.getScore())
                .setDataValue(chunk.getDocument().getText().substring(chunk.getBegin(), chunk.getEnd()))));

        if (checkerClassifier.isPresent()) {
            // findAll returns every annotation of scoredAnnotationClass now in the document,
            // including the chunks just added.
            final Collection<C> annotatedChunks = autoMLDocument.findAll(scoredAnnotationClass);

            if (!annotatedChunks.isEmpty()) {
                // The chunk type of the first chunk found names the checker result for all chunks,
                // even if later chunks have other types.
                final String checkerModelName = annotatedChunks.iterator().next().getChunkType();

                // Focus elements are collected chunk by chunk, so overlapping chunks send a shared
                // focus element through the checker more than once.
                List<F> allFocusFeatures = annotatedChunks.stream()
                        .map(chunk -> coveredFocusFeatures(autoMLDocument, chunk))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

                // A second extraction pass, over chunk tokens only; each focus element is scored
                // again and then checked.
                featureExtractionExecutor.extractFeatures(autoMLDocument, allFocusFeatures,
                        focusFeatures -> scoreCheckerFeatures(checkerModelName, autoMLDocument, focusFeatures));
            }
        }

        // The tokens' feature weights go to the document under the field's attribute name, which
        // the explanation printer reads.
        if (featureImportanceService != null) {
            // The statistics are serialized to JSON with GsonUtils; fieldInfo must be set whenever
            // feature importance is enabled, because its code builds the attribute name.
            autoMLDocument.add(DocumentAttribute.descriptor()
                    .setName(ExplanationUtils.getIeAttributeName(ExplanationUtils.LIBLINEAR_FEATURE_IMPORTANCE_ATTRIBUTE, fieldInfo.getCode()))
                    .setValue(GsonUtils.GSON.toJson(featureImportanceService.getAndRemoveFeaturesStatisticsFromService(autoMLDocument))));
        }

        // Restores the read-only mode that process set before extraction.
        autoMLDocument.setMode(new DocumentMode().readOnly(true).showGoldElements(false));
    }

    private void scoreAndAddChunks(Document autoMLDocument, List<F> focusElements, List<Map<String, Double>> sequence) {

        List<Outcome> outcomes = sequenceOfOutcomeProcessor.process(sequence);

        List<C> chunks = createChunks(autoMLDocument, focusElements, outcomes);

        List<C> chunksWithScores = new ChunkScoreCalculator<>(chunks, focusElements, outcomes, needToNormalizeScore).calculateChunksScore();

        if (keepOnlyHighestScoredChunks) {
            chunksWithScores = keepHighestScored(chunksWithScores);
        }

        chunksWithScores.forEach(chunk -> autoMLDocument.add(Chunk.descriptor()
                .setBegin(chunk.getBegin())
                .setEnd(chunk.getEnd())
                .setChunkType(chunk.getChunkType())
                .setScore(chunk.getScore())
                .setDataValue(chunk.getDocument().getText().substring(chunk.getBegin(), chunk.getEnd()))));

        addCheckerResults(autoMLDocument);
    }

    private List<C> createChunks(Document autoMLDocument, List<F> focusElements, List<Outcome> outcomes) {
        List<String> outcomeNames = toOutcomeNames(outcomes);
        return chunking.createChunks(autoMLDocument, focusElements, outcomeNames);
    }

    private static List<String> toOutcomeNames(List<Outcome> outcomes) {
        return outcomes.stream().map(Outcome::getName).collect(Collectors.toList());
    }

    private static List keepHighestScored(List<? extends Chunk> chunksWithScores) {
        // todo: check if there is a chunk with the same start index and end index
        return chunksWithScores.stream()
                .sorted(Comparator.comparing(Chunk::getScore).reversed())
                .limit(1)
                .collect(Collectors.toList());
    }

    private void createSequenceProcessor() throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        this.sequenceOfOutcomeProcessor = (ISequenceOfTagsProcessor) Class.forName(sequenceOfOutcomeProcessorClassName)
                .getConstructor()
                .newInstance();
    }

    private void initCheckerClassifier() {
        if (applyCheckerModel) {
            try {
                checkerClassifier = Optional.of(new CheckerClassifier(checkerModelFolder));
            } catch (Exception e) {
                logger.warn("Cannot initialize Checker Classifier instance.", e);
            }
        }
    }

    private void addCheckerResults(Document autoMLDocument) {
        if (checkerClassifier.isPresent()) {
            final Collection<C> annotatedChunks = autoMLDocument.findAll(scoredAnnotationClass);

            if (!annotatedChunks.isEmpty()) {
                final String checkerModelName = annotatedChunks.iterator().next().getChunkType();

                List<F> allFocusFeatures = annotatedChunks.stream()
                        .map(chunk -> coveredFocusFeatures(autoMLDocument, chunk))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

                featureExtractionExecutor.extractFeatures(autoMLDocument, allFocusFeatures,
                        focusFeatures -> scoreCheckerFeatures(checkerModelName, autoMLDocument, focusFeatures));
            }
        }
    }

    /**
     * Any value other than the checker's correct value, null included, maps to "incorrect"; equals
     * is called on the constant, so a null argument does not throw.
     */
    private static String outcomeName(Integer integerOutcome) {
        if (CheckerClassifier.CORRECT_OUTCOME_INTEGER_VALUE.equals(integerOutcome)) {
            return "correct";
        } else {
            return "incorrect";
        }
    }

    private void initClassifier() {
        final JarClassifierFactory<String> factory = new JarClassifierFactory<>();
        factory.setClassifierJarPath(classifierJarPath);
        try {
            classifier = factory.createClassifier();
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * The classifier scores the focus element again, and the checker receives both that score map
     * and the converted feature list that went into adapt.
     */
    private void scoreCheckerFeatures(String checkerModelName, Document autoMLDocument, AutoMLFocusFeatures focusFeatures) {
        try {
            List<org.cleartk.ml.Feature> cleartkFeatures = focusFeatures.getAllFeatures().stream().map(FeatureConverter::convertSdkFeatureToCleartk)
                    .collect(Collectors.toList());

            Map<String, Double> sequence = classifier.score(FeatureConverter.convertCleartkToSdkFeatures(adapt(cleartkFeatures)));

            Optional<Integer> result = checkerClassifier.get().classify(sequence, cleartkFeatures);

            // An empty checker result adds nothing for this focus element.
            result.ifPresent(integer -> addCheckerResult(focusFeatures, checkerModelName, autoMLDocument, integer));
        } catch (CleartkProcessingException e) {
            throw new SdkException(e);
        }

    }

    private void addCheckerResult(AutoMLFocusFeatures focusFeatures, String checkerModelName, Document autoMLDocument,
                                  Integer integerValue) {
        // Each checker result covers exactly one focus element's span and holds "correct" or
        // "incorrect" under the checker model name.
        final Element focusElement = focusFeatures.getFocusElement();

        autoMLDocument.add(CheckerModelResult.descriptor()
                .setBegin(focusElement.getBegin())
                .setEnd(focusElement.getEnd())
                .setName(checkerModelName)
                .setValue(outcomeName(integerValue)));
    }

    /**
     * The features the classifier was trained on went through the same adapter.
     */
    private List<org.cleartk.ml.Feature> adapt(List<org.cleartk.ml.Feature> features) {
        // A null adapter returns the same list, so the features are scored unchanged.
        return featureAdapter == null ? features : featureAdapter.adapt(features);
    }

    /**
     * Returns the focus elements inside the chunk, not their features; extraction happens later in
     * the executor.
     */
    private List<F> coveredFocusFeatures(Document autoMLDocument, C chunk) {
        return autoMLDocument.findCovered(focusTClass, chunk);
    }

    /**
     * Defaults: one top chunk per document, no normalization, no checker, no feature importance,
     * and a BIESO sequence processor.
     */
    public static class Builder<S extends Element, F extends Element, C extends Chunk>
            extends BaseIeFeatureExtractionProcessor.Builder<S, F, C, ExecutionIeFeatureExtractionProcessor<S, F, C>, ExecutionIeFeatureExtractionProcessor.Builder<S, F, C>> {
        private boolean keepOnlyHighestScoredChunks = true;
        private boolean needToNormalizeScore = false;
        // todo: it should be a scoring sequence of tags processor
        private String sequenceOfOutcomeProcessorClassName = "com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor";
        private String checkerModelFolder;
        private boolean applyCheckerModel = false;
        private String classifierJarPath;
        private String featureAdapterClassName;
        private FieldInfo fieldInfo;
        private boolean enableFeatureImportance = false;
        private Integer featureImportanceCount;

        public Builder(Class<S> searchTClass, Class<F> focusTClass, Class<C> chunkingTClass) {
            super(searchTClass, focusTClass, chunkingTClass);
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> keepOnlyHighestScoredChunks(boolean keepOnlyHighestScoredChunks) {
            this.keepOnlyHighestScoredChunks = keepOnlyHighestScoredChunks;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> needToNormalizeScore(boolean needToNormalizeScore) {
            this.needToNormalizeScore = needToNormalizeScore;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> sequenceOfOutcomeProcessorClassName(String sequenceOfOutcomeProcessorClassName) {
            // A null name is ignored, so the default processor class stays in place.
            if (sequenceOfOutcomeProcessorClassName != null) {
                this.sequenceOfOutcomeProcessorClassName = sequenceOfOutcomeProcessorClassName;
            }
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> checkerModelFolder(String checkerModelFolder) {
            this.checkerModelFolder = checkerModelFolder;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> applyCheckerModel(boolean applyCheckerModel) {
            this.applyCheckerModel = applyCheckerModel;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> classifierJarPath(String classifierJarPath) {
            this.classifierJarPath = classifierJarPath;
            return this;
        }

        /**
         * Class name of the feature adapter applied before scoring; null scores the features as
         * extracted.
         */
        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> featureAdapter(String featureAdapterClassName) {
            this.featureAdapterClassName = featureAdapterClassName;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> fieldInfo(FieldInfo fieldInfo) {
            this.fieldInfo = fieldInfo;
            return this;
        }

        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> enableFeatureImportance(boolean enableFeatureImportance) {
            this.enableFeatureImportance = enableFeatureImportance;
            return this;
        }

        /**
         * Null keeps the service's default count.
         */
        public ExecutionIeFeatureExtractionProcessor.Builder<S, F, C> featureImportanceCount(Integer featureImportanceCount) {
            this.featureImportanceCount = featureImportanceCount;
            return this;
        }

        @Override
        public ExecutionIeFeatureExtractionProcessor<S, F, C> build() {
            // Builds the processor from these settings; nothing is loaded until initialize runs.
            return new ExecutionIeFeatureExtractionProcessor<>(this);
        }
    }
}
