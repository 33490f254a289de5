/*
 * Turns a document into per-extractor feature statistics written as one CSV file. For each search
 * annotation it chooses focus annotations with a KeepAllNegativeExamplesFilter, derives outcome
 * labels with the chunking over all covered focus and scored annotations, and runs feature
 * extraction on the chosen focus annotations. Each extracted item is labelled OUTSIDE or GOLD from
 * its outcome, its feature names are hashed to numeric ids and added to a shared aggregator, and
 * the item is then handed to the features filter executor. Only after the loop over search
 * annotations ends is the aggregator printed. Instances come from the Builder, whose setters fill
 * all the fields.
 */
package com.dorsadex.automl.fe.instance;

import com.dorsadex.automl.fe.filter.KeepAllNegativeExamplesFilter;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.FeaturesFilterExecutor;
import com.dorsadex.automl.search.heuristic.ie.FeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.nlp.uima.annotator.instance.FeatureInstanceCreator;
import com.dorsadex.nlp.uima.annotator.instance.filter.BaseAnnotationFilter;
import com.dorsadex.nlp.uima.annotator.util.OutcomeUtils;
import com.dorsadex.nlp.uima.feature.executor.FeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.executor.FocusFeatures;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

public class FastIeFeatureInstanceCreator<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation>
        implements FeatureInstanceCreator {

    /**
     * Maps each extractor instance to the name under which its hashed feature ids are aggregated;
     * lookups use the extractor keys reported by extraction items.
     */
    private Map<FeatureExtractor, String> extractors;
    private Path feResultFolder;
    private Class<SEARCH_T> searchClass;
    private Class<FOCUS_T> focusClass;
    private Class<CHUNK_TYPE> scoredAnnotationClass;
    /**
     * Turns the covered focus and scored annotations into outcome strings, where "O" marks an
     * outside example.
     */
    private Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;
    private boolean compressFeatures;
    private FeatureExtractionExecutor featureExtractionExecutor;
    /**
     * Receives each extracted item after its features are aggregated, inside the same callback.
     */
    private FeaturesFilterExecutor featuresFilterExecutor;

    @Override
    public void create(UimaDocument uimaDocument) throws AnalysisEngineProcessException {
        // A new filter with the default threshold is built on each call; the threshold cannot be
        // set through the Builder.
        BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> annotationsFilter =
                new KeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        Document document = new Document(uimaDocument.getCas());

        // Each search annotation is processed independently; with none, print is still called with
        // an empty aggregator.
        Collection<SEARCH_T> searchAnnotations = document.select(searchClass);

        IeFeatureResultsAggregator featureResultsAggregator = new IeFeatureResultsAggregator();
        for (SEARCH_T searchAnnotation : searchAnnotations) {
            Set<FOCUS_T> focusAnnotations = annotationsFilter.filter(document, searchAnnotation);
            // Outcomes are computed over all covered focus annotations rather than the filtered
            // subset, so labels come from the full covered set.
            List<FOCUS_T> allFocusAnnotations = document.selectCovered(focusClass, searchAnnotation);
            List<CHUNK_TYPE> dataSeries = new ArrayList<>(document.selectCovered(scoredAnnotationClass, searchAnnotation));
            Map<FOCUS_T, String> outcomes = OutcomeUtils.createOutcomes(document.getJCas(),
                    chunking,
                    allFocusAnnotations,
                    dataSeries);

            // Only the filtered focus annotations are passed to extraction.
            featureExtractionExecutor.extractFeatures(uimaDocument, focusAnnotations, item -> {
                // An item whose focus annotation is missing from outcomes gets null, which is not
                // "O", so it is counted as GOLD; only an exact "O" yields OUTSIDE.
                TargetAnnotationType annotationType = "O".equals(outcomes.get(item.getFocusAnnotation())) ?
                        TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
                Map<FeatureExtractor, Collection<Feature>> extractorFeatures = item.getExtractorFeatures();
                extractorFeatures.forEach((extractor, features) -> {
                    // Ids are hashed from the feature name alone, so features that differ only in
                    // value give the same input to the hash.
                    List<Long> featureIds = features.stream()
                            .map(f -> FeatureExtractorHashUtils.generateHash(f.getName()))
                            .collect(Collectors.toList());
                    // The aggregator key is the extractor's configured name, and the label is
                    // shared by all of this item's extractors.
                    featureResultsAggregator.add(extractors.get(extractor), featureIds, annotationType);
                });

                // Forwarded after aggregation, so the features filter executor sees each item that
                // was counted.
                featuresFilterExecutor.add(item);
            });
        }

        // Only the directory is dropped, so "in/doc1.pdf" is written as "doc1.pdf.csv" and
        // "in/doc1.txt" as "doc1.txt.csv".
        String fileName = FilenameUtils.getName(uimaDocument.getId());
        // Printing happens once per document, after extraction has returned for every search
        // annotation.
        FeatureResultsPrinter featureResultsPrinter = new IeFeatureResultsPrinter(featureResultsAggregator, compressFeatures);
        try {
            featureResultsPrinter.print(feResultFolder.resolve(fileName + ".csv"));
        } catch (IOException e) {
            // create declares only AnalysisEngineProcessException, so the IOException is wrapped
            // as an unchecked exception.
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Runs the same per-search-annotation loop as create, but returns the aggregator instead of
     * printing it and delegates the callback to extractFeatures.
     */
    private IeFeatureResultsAggregator extractAggregator(UimaDocument uimaDocument) throws AnalysisEngineProcessException {
        BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> annotationsFilter =
                new KeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        Document document = new Document(uimaDocument.getCas());

        Collection<SEARCH_T> searchAnnotations = document.select(searchClass);

        IeFeatureResultsAggregator featureResultsAggregator = new IeFeatureResultsAggregator();
        for (SEARCH_T searchAnnotation : searchAnnotations) {
            Set<FOCUS_T> focusAnnotations = annotationsFilter.filter(document, searchAnnotation);
            List<FOCUS_T> allFocusAnnotations = document.selectCovered(focusClass, searchAnnotation);
            List<CHUNK_TYPE> dataSeries = new ArrayList<>(document.selectCovered(scoredAnnotationClass, searchAnnotation));
            Map<FOCUS_T, String> outcomes = OutcomeUtils.createOutcomes(document.getJCas(),
                    chunking,
                    allFocusAnnotations,
                    dataSeries);

            extractFeatures(uimaDocument, focusAnnotations, outcomes, featureResultsAggregator);
        }

        return featureResultsAggregator;
    }

    /**
     * Applies the same labelling, hashing and forwarding as the callback in create, writing into
     * the given aggregator; focus annotations without an entry in outcomes count as GOLD.
     */
    private void extractFeatures(UimaDocument uimaDocument,
                                 Set<FOCUS_T> focusAnnotations,
                                 Map<FOCUS_T, String> outcomes,
                                 IeFeatureResultsAggregator aggregator) {
        featureExtractionExecutor.extractFeatures(uimaDocument, focusAnnotations, item -> {
            TargetAnnotationType annotationType = "O".equals(outcomes.get(item.getFocusAnnotation())) ?
                    TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
            Map<FeatureExtractor, Collection<Feature>> extractorFeatures = item.getExtractorFeatures();
            extractorFeatures.forEach((extractor, features) -> {
                List<Long> featureIds = features.stream()
                        .map(f -> FeatureExtractorHashUtils.generateHash(f.getName()))
                        .collect(Collectors.toList());
                aggregator.add(extractors.get(extractor), featureIds, annotationType);
            });

            featuresFilterExecutor.add(item);
        });
    }

    /**
     * The id is used exactly as given, unlike create, which first reduces the document id to its
     * file name.
     */
    private void printResults(IeFeatureResultsAggregator featureResultsAggregator, String id) {
        FeatureResultsPrinter featureResultsPrinter = new IeFeatureResultsPrinter(featureResultsAggregator, compressFeatures);
        try {
            featureResultsPrinter.print(feResultFolder.resolve(id + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Each setter writes straight into one creator instance, and build returns that same instance,
     * not a copy, so setters called after build still change it; nothing checks that a field was
     * set.
     */
    public static class Builder<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {

        private FastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator = new FastIeFeatureInstanceCreator<>();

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

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractors(Map<FeatureExtractor, String> extractors) {
            outcomeCreator.extractors = extractors;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(FeatureExtractionExecutor extractionExecutor) {
            outcomeCreator.featureExtractionExecutor = extractionExecutor;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> feResultFolder(Path feResultFolder) {
            outcomeCreator.feResultFolder = feResultFolder;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> compressFeatures(boolean compressFeatures) {
            outcomeCreator.compressFeatures = compressFeatures;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> featuresFilterExecutor(FeaturesFilterExecutor featuresFilterExecutor) {
            outcomeCreator.featuresFilterExecutor = featuresFilterExecutor;
            return this;
        }

        public FastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
            return outcomeCreator;
        }
    }

}
