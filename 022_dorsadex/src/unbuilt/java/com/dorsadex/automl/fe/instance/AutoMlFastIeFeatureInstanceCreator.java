/*
 * Turns each document into one CSV of hashed feature names, grouped by extractor and split by
 * whether the focus element falls inside a chunk. For every search element, a filter picks the
 * focus elements to extract, and the chunking turns the covered chunks into one outcome label per
 * covered focus element. The extraction executor then calls back with each element's features. The
 * callback tags the element OUTSIDE when its label is "O" and GOLD otherwise, adds the hashes to
 * one aggregator shared by the whole document, and also passes the features to the filter
 * executor. create uses every field, and all fields are filled only through the Builder.
 */
package com.dorsadex.automl.fe.instance;

import com.dorsadex.automl.fe.filter.AutoMlKeepAllNegativeExamplesFilter;
import com.dorsadex.automl.fe.filter.BaseElementFilter;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.AutoMLFeaturesFilterExecutor;
import com.dorsadex.automl.search.heuristic.ie.FeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.instance.AutoMLFeatureInstanceCreator;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public class AutoMlFastIeFeatureInstanceCreator<S extends Element, F extends Element, C extends Chunk> implements AutoMLFeatureInstanceCreator {

    /**
     * Maps each extractor to the name its hashes are grouped under in the aggregator; an extractor
     * missing from the map is added under null.
     */
    private Map<FeatureExtractor, String> extractors;
    /**
     * Folder that receives one "<docId>.csv" per document.
     */
    private Path feResultFolder;
    private Class<S> searchClass;
    private Class<F> focusClass;
    private Class<C> scoredAnnotationClass;
    /**
     * Yields one label per focus element from the covered chunks; the label "O" marks an element
     * outside every chunk.
     */
    private AutoMLChunking<String, F, C> chunking;
    /**
     * Handed unchanged to IeFeatureResultsPrinter for each printed file.
     */
    private boolean compressFeatures;
    private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;

    @Override
    public void create(Document document) throws AnalysisEngineProcessException {
        // A new filter per call, built from the three classes; it picks which focus elements of a
        // search element get features, a set that can differ from the full covered list used for
        // outcomes.
        BaseElementFilter filter = new AutoMlKeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        Collection<S> searchElements = document.findAll(searchClass);

        IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();
        // Every search element adds to the same aggregator, so the CSV holds totals for the whole
        // document; with no search elements, an aggregator with nothing added is still printed.
        for (S search : searchElements) {
            Set<F> extractedFocusElements = filter.filter(document, search);
            List<F> focusElements = document.findCovered(focusClass, search);
            // The covered chunks are copied into a new list before the chunking receives them.
            List<C> chunks = new ArrayList<>(document.findCovered(scoredAnnotationClass, search));
            // Outcomes cover all focus elements under the search element, while features come only
            // from the filtered set; a filtered element with no outcome gets null, which is not
            // "O", so it counts as GOLD.
            Map<F, String> outcomes = createOutcomes(document, focusElements, chunks);
            featureExtractionExecutor.extractFeatures(document, extractedFocusElements, features -> {
                // "O" is the outcome of a focus element outside of any chunk
                TargetAnnotationType focusElementType = "O".equals(outcomes.get(features.getFocusElement()))
                        ? TargetAnnotationType.OUTSIDE
                        : TargetAnnotationType.GOLD;
                features.getExtractorFeatures().forEach((extractor, featureList) -> {
                    // Only the feature name is hashed, so two features with the same name and
                    // different values give generateHash the same input.
                    List<String> featureHashes = featureList.stream().map(nlpFeature -> FeatureExtractorHashUtils.generateHash(nlpFeature.getName())).collect(Collectors.toList());
                    // Hashes are grouped under the name the extractors map gives for the producing
                    // extractor.
                    aggregator.add(extractors.get(extractor), featureHashes, focusElementType);
                });
                // The whole features object, not only its hashes, also goes to the shared filter
                // executor.
                featuresFilterExecutor.add(features);
            });
        }

        // The file name drops only the folder, so "in/inv_7.pdf" writes "inv_7.pdf.csv" and
        // "in/inv_7.txt" writes "inv_7.txt.csv".
        final String docId = FilenameUtils.getName(document.getId());
        final FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);
        try {
            // create declares only AnalysisEngineProcessException, so a write failure is rethrown
            // unchecked with the IOException as its cause.
            printer.print(feResultFolder.resolve(docId + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Builds a per-document aggregator the same way as the loop in create, handing each search
     * element's work to extractFeatures, but prints nothing and does not touch the document id.
     */
    private IeFeatureResultsAggregator collectAggregator(Document document) {
        BaseElementFilter filter = new AutoMlKeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        Collection<S> searchElements = document.findAll(searchClass);

        IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();

        for (S search : searchElements) {
            Set<F> extractedFocusElements = filter.filter(document, search);
            List<F> focusElements = document.findCovered(focusClass, search);
            List<C> chunks = new ArrayList<>(document.findCovered(scoredAnnotationClass, search));
            Map<F, String> outcomes = createOutcomes(document, focusElements, chunks);
            extractFeatures(document, extractedFocusElements, outcomes, aggregator);
        }
        return aggregator;
    }

    /**
     * Runs the executor over the chosen focus elements; per callback, it tags the element by its
     * outcome, adds its hashed feature names to aggregator, and passes the features on to the
     * filter executor.
     */
    private void extractFeatures(Document document,
                                 Set<F> extractedFocusElements,
                                 Map<F, String> outcomes,
                                 IeFeatureResultsAggregator aggregator) {
        featureExtractionExecutor.extractFeatures(document, extractedFocusElements, features -> {
            // "O" is the outcome of a focus element outside of any chunk
            TargetAnnotationType focusElementType = "O".equals(outcomes.get(features.getFocusElement()))
                    ? TargetAnnotationType.OUTSIDE
                    : TargetAnnotationType.GOLD;
            features.getExtractorFeatures().forEach((extractor, featureList) -> {
                List<String> featureHashes = featureList.stream().map(nlpFeature -> FeatureExtractorHashUtils.generateHash(nlpFeature.getName())).collect(Collectors.toList());
                aggregator.add(extractors.get(extractor), featureHashes, focusElementType);
            });

            featuresFilterExecutor.add(features);
        });
    }

    /**
     * Writes aggregator to "<docId>.csv" in feResultFolder, using docId as given, with no folder
     * part stripped.
     */
    private void printAggregator(IeFeatureResultsAggregator aggregator,
                                 String docId) {
        final FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);
        try {
            printer.print(feResultFolder.resolve(docId + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Pairs labels with focus elements by position: elements [a, b, c] with labels [L0, L1, "O"]
     * give {a=L0, b=L1, c="O"} in that order. If fewer labels come back than elements, the rest
     * get no entry. If more come back, focusElements.get throws IndexOutOfBoundsException. A
     * repeated element keeps its last label.
     */
    public Map<F, String> createOutcomes(Document document,
                                         List<F> focusElements,
                                         List<C> scoredAnnotations) {
        final List<String> outcomeLabels = chunking.createOutcomes(document, focusElements, scoredAnnotations);
        Map<F, String> outcomes = new LinkedHashMap<>();
        for (int i = 0; i < outcomeLabels.size(); i++) {
            String outcome = outcomeLabels.get(i);
            outcomes.put(focusElements.get(i), outcome);
        }
        return outcomes;
    }

    /**
     * Each setter writes straight into the one instance made with the Builder, and build returns
     * that same instance, so a setter called after build changes the built object and a second
     * build returns it again.
     */
    public static class Builder<SEARCH_T extends Element, FOCUS_T extends Element, CHUNK_TYPE extends Chunk> {

        private AutoMlFastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator = new AutoMlFastIeFeatureInstanceCreator<>();

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> searchClass(Class<SEARCH_T> theClass) {
            outcomeCreator.searchClass = theClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> focusClass(Class<FOCUS_T> theClass) {
            outcomeCreator.focusClass = theClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> scoredAnnotationClass(Class<CHUNK_TYPE> theClass) {
            outcomeCreator.scoredAnnotationClass = theClass;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> chunking(AutoMLChunking<String, FOCUS_T, CHUNK_TYPE> theChunking) {
            outcomeCreator.chunking = theChunking;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractors(Map<FeatureExtractor, String> theExtractors) {
            outcomeCreator.extractors = theExtractors;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(AutoMLFeatureExtractionExecutor executor) {
            outcomeCreator.featureExtractionExecutor = executor;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> feResultFolder(Path folder) {
            outcomeCreator.feResultFolder = folder;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> compressFeatures(boolean compress) {
            outcomeCreator.compressFeatures = compress;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> featuresFilterExecutor(AutoMLFeaturesFilterExecutor executor) {
            outcomeCreator.featuresFilterExecutor = executor;
            return this;
        }

        /**
         * Fields never set stay null, or false for compressFeatures.
         */
        public AutoMlFastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
            return outcomeCreator;
        }
    }
}
