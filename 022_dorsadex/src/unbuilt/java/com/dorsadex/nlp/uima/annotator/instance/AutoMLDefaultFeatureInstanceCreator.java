/*
 * Turns each document into training instances: for each search element that covers gold chunks,
 * its covered focus elements get outcomes from the chunking and features from the extraction
 * executor, and are written through the data writer. Configurable filters narrow the foci. Foci
 * removed by the filters are still written, but flagged to be skipped on training. Extraction
 * feeds a queue that one background thread drains into the writer. Instances are configured only
 * through the nested Builder, and usedGolds persists across every document the instance processes.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.automl.fe.filter.BaseElementFilter;
import com.dorsadex.automl.fe.filter.IgnorePageWithoutGoldsFilter;
import com.dorsadex.automl.fe.filter.IgnoreSameDocumentFilter;
import com.dorsadex.automl.fe.filter.SkipEqualToGoldValuesFilter;
import com.dorsadex.automl.fe.filter.UseElementsOnlyAroundGoldAndNerFilter;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.cleartk.ml.CleartkProcessingException;
import org.cleartk.ml.DataWriter;

/**
 * SEARCH_T scopes each pass over the document, FOCUS_T is the unit that becomes one written
 * instance, and CHUNK_TYPE marks the gold spans inside a search element.
 */
public class AutoMLDefaultFeatureInstanceCreator<SEARCH_T extends Element, FOCUS_T extends Element, CHUNK_TYPE extends Chunk>
        implements AutoMLFeatureInstanceCreator {

    /**
     * Gold values already written, accumulated across every document this instance processes and
     * never cleared; this concurrent set is handed by reference to IgnoreSameDocumentFilter.
     */
    private Set<String> usedGolds = ConcurrentHashMap.newKeySet();

    private boolean skipPagesWithoutGolds;
    private boolean ignoreSameDocument;
    /**
     * Zero or less disables the window filter in createFilters.
     */
    private int windowSizeAroundGoldAndNer;
    private Set<String> nerCandidates;
    private boolean removeDupValueTokens;
    private Class<SEARCH_T> searchClass;
    private Class<FOCUS_T> focusClass;
    private Class<CHUNK_TYPE> scoredElementClass;
    private AutoMLChunking<String, FOCUS_T, CHUNK_TYPE> chunking;
    private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
    private DataWriter<String> dataWriter;
    /**
     * Null keeps all features; a non-null set keeps only features whose name hash it contains, so
     * an empty set drops every feature.
     */
    private Set<Long> filteredFeatures;

    /**
     * This single daemon thread performs every dataWriter.write issued by writeInstances, so
     * writes stay in queue order and do not keep the JVM alive.
     */
    private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder()
                    .setNameFormat("Instance-write-thread-%d")
                    .setDaemon(true)
                    .build());

    /**
     * Reachable only through Builder.
     */
    private AutoMLDefaultFeatureInstanceCreator() {

    }

    @Override
    public void create(Document document) throws AnalysisEngineProcessException {
        // Document-aware writers get start and end calls around every write for this document,
        // including the placeholder.
        if (dataWriter instanceof AutoMLDocumentAwareWriter) {
            AutoMLDocumentAwareWriter documentAwareWriter = (AutoMLDocumentAwareWriter) dataWriter;
            documentAwareWriter.startDocument(document);
        }

        // Placeholder "O" instance written when the document produced no instances
        InstanceWithText empty = new InstanceWithText("O", new ArrayList<>(), "");
        boolean addedAtLeastOneInstance = processDocument(document);

        // Keeps at least one record per document, e.g. a document with no gold chunks anywhere
        // yields only the "O" instance.
        if (!addedAtLeastOneInstance) {
            dataWriter.write(empty);
        }

        if (dataWriter instanceof AutoMLDocumentAwareWriter) {
            AutoMLDocumentAwareWriter documentAwareWriter = (AutoMLDocumentAwareWriter) dataWriter;
            documentAwareWriter.endDocument(document);
        }
    }

    private boolean processDocument(Document document) {
        boolean addedAtLeastOneInstance = false;
        // Filters are rebuilt per document, each holding the current options and the shared
        // usedGolds set.
        final List<BaseElementFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = createFilters();
        for (SEARCH_T searchElement : document.findAll(searchClass)) {
            List<FOCUS_T> allFoci = document.findCovered(focusClass, searchElement);
            Set<FOCUS_T> focusElements = new HashSet<>(allFoci);
            for (BaseElementFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> filter : filters) {
                // Intersection: a focus survives only if every enabled filter returns it; with no
                // filters enabled, all covered foci remain.
                focusElements.retainAll(filter.filter(document, searchElement));
            }

            List<CHUNK_TYPE> gold = new ArrayList<>(document.findCovered(this.scoredElementClass, searchElement));

            // Search elements without gold are skipped entirely, so their foci are never written,
            // not even as skipped instances.
            if (gold.isEmpty()) {
                continue;
            }

            // Gold values are taken from the chunk data value when available and remembered in usedGolds
            Map<FOCUS_T, String> goldAndOutcome = collectGoldValues(document, gold);
            Map<FOCUS_T, String> outcomes = createOutcomes(document, allFoci, gold);
            // All covered foci are written, not only the filtered set; focusElements only decides
            // the skip-on-train flag.
            writeInstances(allFoci, focusElements, goldAndOutcome, outcomes, document);
            // E.g. a search element with gold but zero covered foci leaves the flag unchanged.
            addedAtLeastOneInstance |= !allFoci.isEmpty();
            // Recorded after writing, so the same-document filter only sees golds from earlier
            // search elements and earlier documents.
            usedGolds.addAll(goldAndOutcome.values());
        }
        return addedAtLeastOneInstance;
    }

    private void writeInstances(Collection<FOCUS_T> allFoci, Set<FOCUS_T> focusElements,
                                Map<FOCUS_T, String> stringGoldMap, Map<FOCUS_T, String> outcomes, Document document) {
        // Unbounded queue linking the extraction consumer, which puts instances, to the writer
        // thread, which takes them.
        BlockingQueue<InstanceWithText> queue = new LinkedBlockingQueue<>();
        Future<?> future = writeExecutorService.submit(
                () -> {
                    InstanceWithText take;
                    try {
                        // Runs until the poison pill with a null outcome arrives; take() blocks
                        // while the queue is empty.
                        while (Objects.nonNull(take = queue.take()) && Objects.nonNull(take.getOutcome())) {
                            dataWriter.write(take);
                        }
                    } catch (CleartkProcessingException e) {
                        // A write failure ends the writer task and resurfaces from future.get()
                        // below.
                        throw new SdkException(e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SdkException(e);
                    }
                });

        Consumer<AutoMLFocusFeatures> consumer = focusFeatures -> {
            Element focusElement = focusFeatures.getFocusElement();
            // Null when the focus lies under no gold chunk.
            final String gold = stringGoldMap.get(focusElement);
            String words = focusElement.getText();
            int begin = focusElement.getBegin();
            int end = focusElement.getEnd();
            final String outcome = outcomes.get(focusElement);
            final List<Feature> features = selectFeatures(focusFeatures);
            List<org.cleartk.ml.Feature> clearTkFeatures = features.stream()
                    .map(this::toClearTkFeature)
                    .collect(Collectors.toList());
            InstanceWithText iwt = new InstanceWithText(outcome, clearTkFeatures, words, gold, begin, end);
            // Filtered-out foci are still queued, but marked so training can ignore them.
            if (!focusElements.contains(focusElement)) {
                iwt.setSkipOnTrain(true);
            }
            try {
                queue.put(iwt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SdkException(e);
            }
        };

        try {
            // The executor calls the consumer once per focus it extracts, so writing overlaps with
            // extraction.
            featureExtractionExecutor.extractFeatures(document, allFoci, consumer);
        } finally {
            //poison pill to stop queue listener, also when extraction fails
            queue.add(new InstanceWithText(null, Collections.emptyList(), null));
        }
        try {
            // Waits for the writer to drain the queue, so all instances of this search element are
            // written before the next one starts; writer errors arrive wrapped and are rethrown as
            // SdkException.
            future.get();
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private List<Feature> selectFeatures(AutoMLFocusFeatures focusFeatures) {
        if (filteredFeatures != null) {
            List<Feature> allFeatures = focusFeatures.getAllFeatures();
            return allFeatures.stream().filter(f -> {
                String featureName = f.getName();
                // Membership is tested on the name hash, so the set must hold hashes made by the
                // same generateHash.
                Long hash = FeatureExtractorHashUtils.generateHash(featureName);
                return filteredFeatures.contains(hash);
            }).collect(Collectors.toList());
        }
        return focusFeatures.getAllFeatures();
    }

    /**
     * Adds one filter per enabled option; their order does not change the result, since
     * processDocument intersects them.
     */
    private List<BaseElementFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> createFilters() {
        List<BaseElementFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = new ArrayList<>();

        if (skipPagesWithoutGolds) {
            filters.add(new IgnorePageWithoutGoldsFilter<>(searchClass, focusClass, scoredElementClass));
        }

        if (ignoreSameDocument) {
            filters.add(new IgnoreSameDocumentFilter<>(
                    searchClass, focusClass, scoredElementClass, usedGolds));
        }

        if (windowSizeAroundGoldAndNer > 0) {
            filters.add(new UseElementsOnlyAroundGoldAndNerFilter<>(
                    searchClass, focusClass, scoredElementClass, windowSizeAroundGoldAndNer, nerCandidates));
        }

        if (removeDupValueTokens) {
            filters.add(new SkipEqualToGoldValuesFilter<>(searchClass, focusClass, scoredElementClass));
        }

        return filters;
    }

    /**
     * The first gold chunk wins because a focus covered by two gold chunks would make toMap throw
     * on the duplicate key; a chunk without a data value gives the focus text.
     */
    private Map<FOCUS_T, String> collectGoldValues(Document document, List<CHUNK_TYPE> gold) {
        // E.g. a chunk with data value X covering foci A and B maps both to X, while a chunk
        // without a data value maps A to A's own text.
        return gold.stream()
                .flatMap(scoredElement -> document.findCovered(focusClass, scoredElement).stream()
                        .map(focusElement -> new AbstractMap.SimpleEntry<FOCUS_T, String>(focusElement,
                                scoredElement instanceof AutoMLChunk && ((AutoMLChunk) scoredElement).getDataValue() != null
                                        ? ((AutoMLChunk) scoredElement).getDataValue()
                                        : focusElement.getText())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
    }

    private org.cleartk.ml.Feature toClearTkFeature(Feature feature) {
        // The name carries over unchanged, and the value is boxed as a Double for ClearTK.
        return new org.cleartk.ml.Feature(feature.getName(), Double.valueOf(feature.getValue()));
    }

    private Map<FOCUS_T, String> createOutcomes(Document doc, List<FOCUS_T> foci, List<CHUNK_TYPE> golds) {
        // LinkedHashMap keeps foci order; a focus listed twice keeps the outcome from its later
        // position.
        Map<FOCUS_T, String> outcomes = new LinkedHashMap<>();
        // Outcomes are matched to foci by index, so the chunking must return them in foci order;
        // more outcomes than foci throws IndexOutOfBoundsException.
        List<String> actualOutcomes = this.chunking.createOutcomes(doc, foci, golds);
        for (int i = 0; i < actualOutcomes.size(); i++) {
            String outcome = actualOutcomes.get(i);
            FOCUS_T fs = foci.get(i);
            outcomes.put(fs, outcome);
        }
        return outcomes;
    }

    /**
     * Setters write straight into one shared instance, and build() returns that same object, so
     * later setter calls still change it; options never set stay null, false or zero.
     */
    public static class Builder<SEARCH_T extends Element, FOCUS_T extends Element, CHUNK_TYPE extends Chunk> {

        private AutoMLDefaultFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator = new AutoMLDefaultFeatureInstanceCreator<>();

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> searchClass(Class<SEARCH_T> searchClass) {
            this.outcomeCreator.searchClass = searchClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> focusClass(Class<FOCUS_T> focusClass) {
            this.outcomeCreator.focusClass = focusClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> scoredAnnotationClass(Class<CHUNK_TYPE> scoredElementClass) {
            this.outcomeCreator.scoredElementClass = scoredElementClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> chunking(AutoMLChunking<String, FOCUS_T, CHUNK_TYPE> chunking) {
            this.outcomeCreator.chunking = chunking;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(AutoMLFeatureExtractionExecutor featureExtractionExecutor) {
            this.outcomeCreator.featureExtractionExecutor = featureExtractionExecutor;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
            this.outcomeCreator.skipPagesWithoutGolds = skipPagesWithoutGolds;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> ignoreSameDocument(boolean ignoreSameDocument) {
            this.outcomeCreator.ignoreSameDocument = ignoreSameDocument;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
            this.outcomeCreator.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> nerCandidates(Collection<String> nerCandidates) {
            // Null or empty input becomes an empty set; otherwise a HashSet copy is stored.
            this.outcomeCreator.nerCandidates = CollectionUtils.isNotEmpty(nerCandidates)
                    ? new HashSet<>(nerCandidates)
                    : Collections.emptySet();
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> removeDupValueTokens(boolean removeDupValueTokens) {
            this.outcomeCreator.removeDupValueTokens = removeDupValueTokens;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> dataWriter(DataWriter<String> dataWriter) {
            this.outcomeCreator.dataWriter = dataWriter;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> filteredFeatures(Set<Long> filteredFeatures) {
            this.outcomeCreator.filteredFeatures = filteredFeatures;
            return this;
        }

        public AutoMLDefaultFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
            return this.outcomeCreator;
        }
    }
}
