/*
 * For each search element in a document, narrows the focus elements it covers through a chain of
 * filters. Each focus element is labelled gold or outside from the chunking's outcomes against the
 * scored chunks, and the extraction executor runs over the elements that are kept. Each
 * extractor's features are hashed and added to an aggregator under the extractor's id with that
 * label, recorded as rows of hash, value and span, and passed to the shared feature filter
 * executor. After the loop, the aggregator is written as a CSV named after the document id's file
 * name, and the rows are written to a file of the same name when a row folder is set. The set of
 * gold texts for the same-document filter lives for the whole instance.
 */
package com.dorsadex.automl.fe.instance;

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
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.nlp.component.filter.AutoMlKeepAllNegativeExamplesFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnorePageWithoutGoldsFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnoreSameDocumentFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.SkipEqualToGoldValuesFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.UseElementsOnlyAroundGoldAndNerFilter;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Extracts features from focus annotations.
 *
 * @param <S> search annotation, by specified annotations feature instances created.
 * @param <F> focus annotation, on specified annotations features extracted.
 * @param <C> scored by annotation
 */
public class AutoMlFastIeFeatureInstanceCreator<S extends Element, F extends Element, C extends Chunk>
        implements AutoMLFeatureInstanceCreator {

    /**
     * Supplies the id under which each extractor's features are added to the aggregator.
     */
    private Map<FeatureExtractor, String> extractors;
    /**
     * Receives one aggregated CSV per document, named from the last segment of the document id.
     */
    private Path feResultFolder;
    private Class<S> searchClass;
    private Class<F> focusClass;
    private Class<C> scoredAnnotationClass;
    /**
     * Produces one outcome string per focus element against the scored chunks, which
     * createOutcomes maps back onto the elements.
     */
    private AutoMLChunking<String, F,  C> chunking;
    private boolean compressFeatures;
    private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
    /**
     * Receives every extracted feature set, across all documents this instance handles.
     */
    private AutoMLFeaturesFilterExecutor featuresFilterExecutor;
    /**
     * Folder of the per-document feature files (hash, value, begin, end of the focus element)
     * that FeatureFilteringIeTask reads; none are written when it is null.
     */
    private Path featureResultFolder;
    /**
     * Configured filters; when the list is empty, createFilters builds defaults from the flags
     * below instead.
     */
    private List<ElementFilter<S, F>> elementFilters = Collections.emptyList();
    private boolean skipPagesWithoutGolds;
    private boolean ignoreSameDocument;
    private boolean removeDupValueTokens;
    /**
     * Values of zero or less leave UseElementsOnlyAroundGoldAndNerFilter out.
     */
    private int windowSizeAroundGoldAndNer = -1;
    /**
     * Handed to the window filter together with the window size.
     */
    private Set<String> nerCandidates = Collections.emptySet();
    /**
     * Holds the texts of focus elements under gold chunks and grows only while ignoreSameDocument
     * is on. It keeps texts from earlier documents for the life of the instance, and
     * IgnoreSameDocumentFilter receives this same set.
     */
    private final Set<String> usedGolds = ConcurrentHashMap.newKeySet();

    /**
     * Filters, labels and extracts for each search element, then writes one aggregated CSV and, if
     * configured, one row file for the whole document. A write failure becomes
     * UncheckedIOException, which the generic catch below wraps as SdkException.
     */
    @Override
    public void create(Document document) {
        try {
            // Base candidate set for each search element; the other filters can only remove
            // elements from it.
            final ElementFilter elementFilter = new AutoMlKeepAllNegativeExamplesFilter(focusClass, scoredAnnotationClass);
            final Collection<S> searchElements = document.findAll(searchClass);
            // Built once per document; the same-document filter holds the shared usedGolds set, so
            // additions made during this document reach it.
            final List<ElementFilter<S, F>> filters = createFilters();
            // Collects rows for the whole document, which are written to one file after the loop.
            final List<Object[]> featureRows = new ArrayList<>();

            IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();
            for (final S element : searchElements) {
                // Copied into a new list so that retainAll leaves the collection the filter
                // returned unchanged.
                final Collection<F> focusElements = new ArrayList<F>(elementFilter.filter(document, element));
                // As in AutoMLDefaultFeatureInstanceCreator: an element stays only if every filter
                // keeps it.
                for (ElementFilter<S, F> filter : filters) {
                    // Example: base {a, b, c}, first filter keeps {a, c}, second keeps {c, d}, so
                    // only c remains; with no filters the base set stays whole.
                    focusElements.retainAll(filter.filter(document, element));
                }
                // All focus elements under the search element, unfiltered, so outcomes are
                // computed for every element, including ones the filters dropped.
                final List<F> doc = document.findCovered(focusClass, element);
                final Collection<C> chunkingElements = document.findCovered(scoredAnnotationClass, element);

                Map<F, String> outcomes = createOutcomes(document, doc, new ArrayList<>(chunkingElements));
                featureExtractionExecutor.extractFeatures(document, focusElements, features -> {
                    // Outcome "O" labels the element OUTSIDE; any other outcome, and an element
                    // with no entry in the map, is labelled GOLD.
                    TargetAnnotationType targetAnnotationType = "O".equals(outcomes.get(features.getFocusElement())) ?
                            TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
                    features.getExtractorFeatures().forEach(
                            (extractor, extractorFeatures) -> {
                                // Each feature name becomes its Long hash, the same hash written
                                // in the row's feature column below.
                                List<Long> featureNames = extractorFeatures.stream()
                                        .map(f -> FeatureExtractorHashUtils.generateHash(f.getName()))
                                        .collect(Collectors.toList());
                                // Added under the extractor's id from the extractors map, with the
                                // label chosen above.
                                aggregator.add(extractors.get(extractor), featureNames, targetAnnotationType);
                                for (Feature f : extractorFeatures) {
                                    // Row layout matches the header in printFeatureRows: hash,
                                    // value, begin and end of the focus element.
                                    featureRows.add(new Object[]{FeatureExtractorHashUtils.generateHash(f.getName()),
                                            f.getValue(), features.getFocusElement().getBegin(), features.getFocusElement().getEnd()});
                                }
                            }
                    );
                    // Every feature set also reaches the shared filter executor, whose result the
                    // processor's getFilteredFeatures reads.
                    featuresFilterExecutor.add(features);
                });
                // Runs after extraction for this search element, so its gold texts reach the
                // filter only for later search elements and later documents.
                if (ignoreSameDocument) {
                    chunkingElements.forEach(chunk -> document.findCovered(focusClass, chunk)
                            .forEach(focus -> usedGolds.add(focus.getText())));
                }
            }

            // Example: id "batch/invoice_7.json" gives "invoice_7.json.csv", so "invoice_7.json"
            // and "invoice_7.html" keep separate files.
            final String fileName = FilenameUtils.getName(document.getId());
            // Writes the aggregator once, after all search elements of the document have been
            // added to it.
            FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);

            try {
                printer.print(feResultFolder.resolve(fileName + ".csv"));
                // Both files use the same name, each in its own folder.
                if (featureResultFolder != null) {
                    printFeatureRows(featureRows, featureResultFolder.resolve(fileName + ".csv"));
                }
            } catch (IOException e) {
                // Turned into an unchecked exception here, then wrapped as SdkException by the
                // outer catch.
                throw new UncheckedIOException("Unable to write features for document", e);
            }
        } catch (SdkException e) {
            // Rethrown unchanged so that SDK failures are not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Applies the same labelling as create for each search element, but only the negative-examples
     * filter runs, and neither feature rows nor usedGolds are touched. It returns the aggregator
     * instead of writing it.
     */
    private IeFeatureResultsAggregator collectFeatureResults(Document document) {
        final ElementFilter elementFilter = new AutoMlKeepAllNegativeExamplesFilter(focusClass, scoredAnnotationClass);
        final Collection<S> searchElements = document.findAll(searchClass);

        IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();
        for (final S element : searchElements) {
            final Collection<F> focusElements = elementFilter.filter(document, element);
            final List<F> doc = document.findCovered(focusClass, element);
            final Collection<C> chunkingElements = document.findCovered(scoredAnnotationClass, element);

            Map<F, String> outcomes = createOutcomes(document, doc, new ArrayList<>(chunkingElements));
            extractFeatures(document, focusElements, outcomes, aggregator);
        }

        return aggregator;
    }

    /**
     * Runs the same callback as create without the feature rows: each feature set is labelled,
     * hashed, added to the aggregator and passed to the filter executor.
     */
    private void extractFeatures(Document document,
                                 Collection<F> focusElements,
                                 Map<F, String> outcomes,
                                 IeFeatureResultsAggregator aggregator) {
        featureExtractionExecutor.extractFeatures(document, focusElements, features -> {
            TargetAnnotationType targetAnnotationType = "O".equals(outcomes.get(features.getFocusElement())) ?
                    TargetAnnotationType.OUTSIDE : TargetAnnotationType.GOLD;
            features.getExtractorFeatures().forEach(
                    (extractor, extractorFeatures) -> {
                        List<Long> featureNames = extractorFeatures.stream()
                                .map(f -> FeatureExtractorHashUtils.generateHash(f.getName()))
                                .collect(Collectors.toList());
                        aggregator.add(extractors.get(extractor), featureNames, targetAnnotationType);
                    }
            );
            featuresFilterExecutor.add(features);
        });
    }

    /**
     * Writes the aggregator to feResultFolder as baseName plus ".csv", turning an IOException into
     * UncheckedIOException.
     */
    private void printResults(IeFeatureResultsAggregator aggregator, String baseName) {
        FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);

        try {
            printer.print(feResultFolder.resolve(baseName + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * The configured element filters, or else the ones the sampling settings ask for, as
     * AutoMLDefaultFeatureInstanceCreator builds them.
     */
    private List<ElementFilter<S, F>> createFilters() {
        // Copied so that adding defaults or the same-document filter leaves the configured list
        // unchanged. Example: no configured filters, skipPagesWithoutGolds on, window 5,
        // removeDupValueTokens off and ignoreSameDocument on give the page filter, the window
        // filter and the same-document filter, in that order.
        List<ElementFilter<S, F>> filters = new ArrayList<>(elementFilters);
        if (filters.isEmpty()) {
            if (skipPagesWithoutGolds) {
                filters.add(new IgnorePageWithoutGoldsFilter<>(focusClass, scoredAnnotationClass));
            }
            if (windowSizeAroundGoldAndNer > 0) {
                filters.add(new UseElementsOnlyAroundGoldAndNerFilter<>(focusClass, scoredAnnotationClass,
                        windowSizeAroundGoldAndNer, nerCandidates));
            }
            if (removeDupValueTokens) {
                filters.add(new SkipEqualToGoldValuesFilter<>(focusClass, scoredAnnotationClass));
            }
        }
        // Added whether the filters came from configuration or from the defaults above.
        if (ignoreSameDocument) {
            filters.add(new IgnoreSameDocumentFilter<>(focusClass, scoredAnnotationClass, usedGolds));
        }
        return filters;
    }

    /**
     * One row per feature of each focus element: feature hash, value, begin, end.
     */
    private void printFeatureRows(List<Object[]> rows, Path destination) throws IOException {
        // Creates the row folder if it is absent.
        Files.createDirectories(destination.getParent());
        try (Writer writer = FeatureFileUtils.createWriter(destination, compressFeatures);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180.withHeader("feature", "value", "begin", "end"))) {
            for (Object[] row : rows) {
                printer.printRecord(row);
            }
        }
    }

    /**
     * Pairs the i-th outcome with the i-th focus element, so the chunking must return outcomes in
     * focusElements order and no more of them than there are elements. With fewer outcomes, the
     * trailing elements get no entry and create labels them GOLD.
     */
    public Map<F, String> createOutcomes(Document document, List<F> focusElements, List<C> scoredAnnotation) {
        List<String> outcomesString = chunking.createOutcomes(document, focusElements, scoredAnnotation);
        Map<F, String> outcomes = new LinkedHashMap<>();
        for (int i = 0; i < outcomesString.size(); i++) {
            String outcome = outcomesString.get(i);
            outcomes.put(focusElements.get(i), outcome);
        }
        return outcomes;
    }

    /**
     * Sets fields directly on one instance made in the constructor. build returns that same
     * instance, so setters called after build still change it.
     */
    public static class Builder<S extends Element, F extends Element, C extends Chunk> {

        private AutoMlFastIeFeatureInstanceCreator<S, F, C> outcomeCreator;

        public Builder() {
            outcomeCreator = new AutoMlFastIeFeatureInstanceCreator<S, F, C>();
        }

        public Builder<S, F, C> searchClass(Class<S> searchClass) {
            outcomeCreator.searchClass = searchClass;
            return this;
        }

        public Builder<S, F, C> focusClass(Class<F> focusClass) {
            outcomeCreator.focusClass = focusClass;
            return this;
        }

        public Builder<S, F, C> scoredAnnotationClass(Class<C> scoredAnnotationClass) {
            outcomeCreator.scoredAnnotationClass = scoredAnnotationClass;
            return this;
        }

        public Builder<S, F, C> chunking(AutoMLChunking<String, F,  C> chunking) {
            outcomeCreator.chunking = chunking;
            return this;
        }

        public Builder<S, F, C> extractors(Map<FeatureExtractor, String> extractors) {
            outcomeCreator.extractors = extractors;
            return this;
        }

        public Builder<S, F, C> extractorExecutor(AutoMLFeatureExtractionExecutor featureExtractionExecutor) {
            outcomeCreator.featureExtractionExecutor = featureExtractionExecutor;
            return this;
        }

        public Builder<S, F, C> feResultFolder(Path feResultFolder) {
            outcomeCreator.feResultFolder = feResultFolder;
            return this;
        }

        public Builder<S, F, C> compressFeatures(boolean compressFeatures) {
            outcomeCreator.compressFeatures = compressFeatures;
            return this;
        }

        public Builder<S, F, C> featuresFilterExecutor(AutoMLFeaturesFilterExecutor featuresFilterExecutor) {
            outcomeCreator.featuresFilterExecutor = featuresFilterExecutor;
            return this;
        }

        public Builder<S, F, C> featureResultFolder(Path featureResultFolder) {
            outcomeCreator.featureResultFolder = featureResultFolder;
            return this;
        }

        public Builder<S, F, C> elementFilters(List<ElementFilter<S, F>> elementFilters) {
            // Null keeps the empty default list.
            if (elementFilters != null) {
                outcomeCreator.elementFilters = elementFilters;
            }
            return this;
        }

        public Builder<S, F, C> skipPagesWithoutGolds(boolean skipPagesWithoutGolds) {
            outcomeCreator.skipPagesWithoutGolds = skipPagesWithoutGolds;
            return this;
        }

        public Builder<S, F, C> ignoreSameDocument(boolean ignoreSameDocument) {
            outcomeCreator.ignoreSameDocument = ignoreSameDocument;
            return this;
        }

        public Builder<S, F, C> removeDupValueTokens(boolean removeDupValueTokens) {
            outcomeCreator.removeDupValueTokens = removeDupValueTokens;
            return this;
        }

        public Builder<S, F, C> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer, Collection<String> nerCandidates) {
            outcomeCreator.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
            // Copied into a set for the window filter; null gives an empty set.
            outcomeCreator.nerCandidates = nerCandidates == null ? Collections.emptySet() : new HashSet<>(nerCandidates);
            return this;
        }

        public AutoMlFastIeFeatureInstanceCreator<S, F, C> build() {
            return outcomeCreator;
        }
    }

}
