/*
 * Turns each UIMA document into training instances and hands them to a ClearTK data writer. For
 * every search annotation it collects the covered focus annotations and narrows them with the
 * filters the Builder enabled. It also maps focuses to gold values and computes chunking outcomes
 * over all of them, then extracts features and queues each instance for one shared background
 * writer thread. Focuses rejected by a filter are still written, flagged to skip on training. Gold
 * values accumulate in usedGolds across every document this creator handles, and that set is
 * passed to the same-document filter.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.automl.fe.filter.BaseAnnotationFilter;
import com.dorsadex.automl.fe.filter.IgnorePageWithoutGoldsFilterDeprecated;
import com.dorsadex.automl.fe.filter.IgnoreSameDocumentFilterDeprecated;
import com.dorsadex.automl.fe.filter.SkipEqualToGoldValuesFilterDeprecated;
import com.dorsadex.automl.fe.filter.UseAnnotationsOnlyAroundGoldAndNerFilterDeprecated;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.feature.executor.FeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.Feature;
import org.cleartk.ml.Instance;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Extracts features and produces training instances for a UIMA annotator to pass to a writer.
 *
 * <ul>
 *   <li>searchClass - class to search through source document (e.g. <code>Sentence.class</code>).
 *   <li>focusClass - class to search inside a searchClass instances (e.g. <code>Token.class</code>).
 *       Note, that instances are created for search-focus pairs.
 *   <li>scoredAnnotationClass - class to calculate outcomes and search goldens. Usually matches
 *       focusClass (e.g. <code>Token.class</code>), but may be different (e.g. <code>Chunk.class</code>).
 *   <li>chunking - outcome creator. Class representing a chunking scheme for sequence classification.
 *       For example, sequences of tokens may be encoded as IOB (inside-outside-begin) for binary
 *       classification of each token.
 *   <li>skipPagesWithoutGolds - whether to skip searchClass annotations without goldens.
 *   <li>ignoreSameDocument - whether to skip searchClass annotations whose goldens were already used.
 *   <li>windowSizeAroundGoldAndNer - number of searchClass annotations to include in training data
 *       around ones that have goldens or nerPositions.
 *   <li>nerCandidates - entity names used as candidates by the filter around goldens and NER.
 *   <li>removeDupValueTokens - skip adding Tokens to training dataset that equal value of token
 *       in goldens.
 *   <li>dataWriter - writer to put instances.
 *   <li>filteredFeatures - hashes of feature names to keep in training and classification
 *       process.
 * </ul>
 */
@Deprecated
public class DefaultFeatureInstanceCreatorDeprecated<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation>
        implements FeatureInstanceCreatorDeprecated {
    private Class<SEARCH_T> searchClass;
    private Class<FOCUS_T> focusClass;
    private Class<CHUNK_TYPE> scoredAnnotationClass;
    private Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;
    private FeatureExtractionExecutor featureExtractionExecutor;
    private DataWriter<String> dataWriter;

    private boolean skipPagesWithoutGolds;
    private boolean ignoreSameDocument;
    private int windowSizeAroundGoldAndNer;
    private Set<String> nerCandidates;
    private boolean removeDupValueTokens;

    /**
     * Null keeps every feature; otherwise a feature survives only if the hash of its name, from
     * FeatureExtractorHashUtils.generateHash, is in this set.
     */
    private Set<Long> filteredFeatures;

    /**
     * Concurrent set that grows with each search annotation's gold values and is never cleared
     * here, so it spans all documents processed by this instance.
     */
    private Set<String> usedGolds = ConcurrentHashMap.newKeySet();
    /**
     * One thread per creator serializes every queued write across calls; as a daemon it does not
     * keep the JVM alive.
     */
    private ExecutorService writeExecutorService =
            Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("Instance-write-thread-%d")
                    .setDaemon(true)
                    .build());

    /**
     * Writes instances for the given document; if it has no focus annotations, a single "O" instance is written.
     */
    @Override
    public void create(UimaDocument document) throws AnalysisEngineProcessException {
        JCas cas = document.getCas();

        // startDocument runs before any instance is written, and endDocument only after
        // writeInstances has waited for its writes, so each document's instances fall between the
        // two calls.
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).startDocument(cas);
        }

        boolean hasFocus = processDocument(new Document(cas), document);
        // hasFocus stays false when no search annotation covers a focus, including a document with
        // no search annotations. That case yields one instance with outcome "O", no features and
        // empty text, written on the caller's thread.
        if (!hasFocus) {
            InstanceWithText instanceWithText = new InstanceWithText("O", new ArrayList(), "");
            write(instanceWithText);
        }

        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).endDocument(cas);
        }
    }

    private boolean processDocument(Document document, UimaDocument uimaDocument) throws AnalysisEngineProcessException {
        boolean hasFocus = false;
        Collection<SEARCH_T> searchAnnotations = document.select(searchClass);
        // Filters are built anew for each document; the same-document filter shares the live
        // usedGolds set rather than a copy.
        List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = createFilters();
        for (SEARCH_T searchAnnotation : searchAnnotations) {
            Collection<FOCUS_T> allFocuses = document.selectCovered(focusClass, searchAnnotation);

            // Copying into a HashSet lets retainAll narrow it without touching allFocuses. A focus
            // survives only if every filter accepts it; with no filters enabled, all focuses are
            // kept.
            Set<FOCUS_T> filteredFocuses = new HashSet<>(allFocuses);
            for (BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> filter : filters) {
                Collection<FOCUS_T> acceptedFocuses = filter.filter(document, searchAnnotation);
                filteredFocuses.retainAll(acceptedFocuses);
            }

            List<CHUNK_TYPE> chunks = new ArrayList<>(document.selectCovered(scoredAnnotationClass, searchAnnotation));
            Map<FOCUS_T, String> goldValues = goldValuesByFocus(document, chunks);

            // Outcomes cover every focus, not just the filtered ones, so the chunking scheme sees
            // the full sequence within the search annotation.
            Map<FOCUS_T, String> outcomes = createOutcomes(document.getJCas(), new ArrayList<>(allFocuses), chunks);

            writeInstances(allFocuses, filteredFocuses, goldValues, outcomes, uimaDocument);

            hasFocus = hasFocus || !allFocuses.isEmpty();
            // Golds are recorded after this search annotation is written, so the same-document
            // filter only sees golds from earlier search annotations and documents.
            usedGolds.addAll(goldValues.values());
        }
        return hasFocus;
    }

    private void writeInstances(
            Collection<FOCUS_T> allFocuses,
            Set<FOCUS_T> filteredFocuses,
            Map<FOCUS_T, String> goldValues,
            Map<FOCUS_T, String> outcomes,
            UimaDocument uimaDocument
    ) {
        // Unbounded, so put never waits for the writer; the queue belongs to this call only.
        final BlockingQueue<InstanceWithText> instances = new LinkedBlockingQueue<>();

        // Writer thread drains the queue until an instance with null outcome arrives
        Future<?> future = writeExecutorService.submit(
                () -> {
                    do {
                        try {
                            InstanceWithText instanceWithText = instances.take();
                            // An instance with a null outcome is the end marker added in the
                            // finally block, which ends this task.
                            if (instanceWithText.getOutcome() != null) {
                                write(instanceWithText);
                            } else {
                                break;
                            }
                        } catch (CleartkProcessingException ex) {
                            // The unchecked exception ends the writer task; future.get then
                            // reports it as an ExecutionException, wrapped again at the end of
                            // writeInstances.
                            throw new SdkException(ex);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            throw new SdkException(ex);
                        }
                    } while (true);
                }
        );

        try {
        featureExtractionExecutor.extractFeatures(uimaDocument, allFocuses, features -> {
            Annotation focusAnnotation = features.getFocusAnnotation();
            // Null for focuses not covered by any scored annotation of this search annotation.
            String goldValue = goldValues.get(focusAnnotation);
            String fieldName = focusAnnotation.getCoveredText();
            int begin = focusAnnotation.getBegin();
            int end = focusAnnotation.getEnd();

            String outcome = outcomes.get(focusAnnotation);
            InstanceWithText instanceWithText = new InstanceWithText(
                    outcome,
                    FeatureConverter.convertCleartkToSdkFeatures(filterFeatures(features)),
                    fieldName,
                    goldValue,
                    begin, end);
            // Filtered-out focuses are flagged rather than dropped, so their instances still reach
            // the writer.
            if (!filteredFocuses.contains(focusAnnotation)) {
                instanceWithText.setSkipOnTrain(true);
            }
            try {
                instances.put(instanceWithText);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new SdkException(ex);
            }
        });
        } finally {
            // The end marker goes in once extraction returns or fails, so the writer thread
            // always stops.
            instances.add(new InstanceWithText(null, Collections.emptyList(), null));
        }
        try {
            // future.get blocks until every queued instance is written or the writer failed.
            future.get();
        } catch (Exception e) {
            // Covers writer failures, including interruption of the waiting thread.
            throw new SdkException(e);
        }
    }

    /**
     * The text, value and span reach the unified feature file through the writer's InstanceWithText
     * overload; any other ClearTK writer gets a plain instance.
     */
    private void write(InstanceWithText<String> instance) throws CleartkProcessingException {
        if (dataWriter instanceof UnifiedPerDocumentDataWriter) {
            ((UnifiedPerDocumentDataWriter) dataWriter).write(instance);
        } else {
            // Only the outcome and the features converted back to ClearTK form reach other
            // writers; the text, gold value, span and skip-on-train flag are dropped.
            dataWriter.write(new Instance<>(instance.getOutcome(), instance.getFeatures().stream()
                    .map(FeatureConverter::convertSdkFeatureToCleartk)
                    .collect(Collectors.toList())));
        }
    }

    /**
     * For example, with filteredFeatures holding only the hash of name "A", features named "A" and
     * "B" reduce to those named "A".
     */
    private Collection<Feature> filterFeatures(FocusFeatures focusFeatures) {
        if (filteredFeatures != null) {
            return focusFeatures.getAllFeatures().stream()
                    .filter(f -> filteredFeatures.contains(FeatureExtractorHashUtils.generateHash(f.getName())))
                    .collect(Collectors.toList());
        } else {
            return focusFeatures.getAllFeatures();
        }
    }

    /**
     * Order does not change the result, since processDocument intersects what each filter accepts.
     */
    private List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> createFilters() {
        List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = new ArrayList<>();
        if (skipPagesWithoutGolds) {
            filters.add(new IgnorePageWithoutGoldsFilterDeprecated<>(searchClass, focusClass, scoredAnnotationClass));
        }
        if (ignoreSameDocument) {
            filters.add(new IgnoreSameDocumentFilterDeprecated<>(searchClass, focusClass, scoredAnnotationClass, usedGolds));
        }
        // Zero or a negative window disables this filter.
        if (windowSizeAroundGoldAndNer > 0) {
            filters.add(new UseAnnotationsOnlyAroundGoldAndNerFilterDeprecated<>(searchClass, focusClass,
                    scoredAnnotationClass, windowSizeAroundGoldAndNer, nerCandidates));
        }
        if (removeDupValueTokens) {
            filters.add(new SkipEqualToGoldValuesFilterDeprecated<>(searchClass, focusClass, scoredAnnotationClass));
        }
        return filters;
    }

    /**
     * Each focus covered by any chunk maps to its gold value; distinct keeps a focus covered by
     * two chunks from appearing twice as a key. For example, a chunk spanning tokens "New" and
     * "York" gives {New→"New", York→"York"}. A focus that is an ExtendedChunk maps to its data
     * value instead of its text.
     */
    private Map<FOCUS_T, String> goldValuesByFocus(Document document, List<CHUNK_TYPE> chunks) {
        return chunks.stream()
                .map(chunk -> document.selectCovered(focusClass, chunk))
                .flatMap(List::stream)
                .distinct()
                .collect(Collectors.toMap(
                        Function.identity(),
                        tok -> {
                            if (tok instanceof ExtendedChunk) {
                                return ((ExtendedChunk) tok).getDataValue();
                            } else {
                                return tok.getCoveredText();
                            }
                        }
                ));
    }

    /**
     * Outcomes are matched to tokens by position, so the i-th outcome from the chunking belongs to
     * tokens.get(i). The LinkedHashMap keeps token order, and the map has as many entries as
     * outcomes returned.
     */
    public Map<FOCUS_T, String> createOutcomes(JCas document, List<FOCUS_T> tokens, List<CHUNK_TYPE> chunks)
            throws AnalysisEngineProcessException {
        List<String> outcomes = chunking.createOutcomes(document, tokens, chunks);
        Map<FOCUS_T, String> map = new LinkedHashMap<>();
        for (int i = 0; i < outcomes.size(); i++) {
            String outcome = outcomes.get(i);
            map.put(tokens.get(i), outcome);
        }
        return map;
    }

    /**
     * Instances are only made through the Builder.
     */
    private DefaultFeatureInstanceCreatorDeprecated() {
    }

    /**
     * Setters mutate one shared instance that build returns as is, so calling a setter after build
     * changes the already-built creator. Fields left unset stay null, zero or false.
     */
    public static class Builder<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {
        private DefaultFeatureInstanceCreatorDeprecated<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator
                = new DefaultFeatureInstanceCreatorDeprecated<>();

        public Builder() {
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> searchClass(Class<SEARCH_T> searchClass) {
            outcomeCreator.searchClass = searchClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> focusClass(Class<FOCUS_T> focusClass) {
            outcomeCreator.focusClass = focusClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> scoredAnnotationClass(Class<CHUNK_TYPE> scoredAnnotationClass) {
            outcomeCreator.scoredAnnotationClass = scoredAnnotationClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> chunking(Chunking<String, FOCUS_T, CHUNK_TYPE> chunking) {
            outcomeCreator.chunking = chunking;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(FeatureExtractionExecutor featureExtractionExecutor) {
            outcomeCreator.featureExtractionExecutor = featureExtractionExecutor;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
            outcomeCreator.skipPagesWithoutGolds = skipPagesWithoutGolds;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> ignoreSameDocument(boolean ignoreSameDocument) {
            outcomeCreator.ignoreSameDocument = ignoreSameDocument;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
            outcomeCreator.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> nerCandidates(Collection<String> nerCandidates) {
            // A null or empty collection becomes an empty set; a non-empty one is copied into a
            // new HashSet.
            outcomeCreator.nerCandidates = CollectionUtils.isNotEmpty(nerCandidates) ? new HashSet<>(nerCandidates) : Collections.emptySet();
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> removeDupValueTokens(boolean removeDupValueTokens) {
            outcomeCreator.removeDupValueTokens = removeDupValueTokens;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> dataWriter(DataWriter<String> dataWriter) {
            outcomeCreator.dataWriter = dataWriter;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> filteredFeatures(Set<Long> features) {
            // The given set is kept as is, and null turns feature filtering off.
            outcomeCreator.filteredFeatures = features;
            return this;
        }

        public DefaultFeatureInstanceCreatorDeprecated<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
            return outcomeCreator;
        }

    }

}
