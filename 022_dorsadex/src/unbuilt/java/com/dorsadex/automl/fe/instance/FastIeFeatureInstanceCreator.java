/*
 * Writes one CSV per UIMA document of hashed feature names per extractor, counting each focus
 * annotation as OUTSIDE or GOLD. The document's CAS is wrapped in a Document that selects search,
 * focus and chunk annotations. Its JCas goes to the ClearTK chunking, which labels every covered
 * focus annotation, while the original UimaDocument goes to the extraction executor. Per callback,
 * a label of "O" means OUTSIDE and anything else GOLD, the hashes go into one aggregator for the
 * whole document, and the features also reach the filter executor. All fields are set through the
 * Builder and create uses every one of them.
 */
package com.dorsadex.automl.fe.instance;

import com.dorsadex.automl.fe.filter.BaseAnnotationFilter;
import com.dorsadex.automl.fe.filter.KeepAllNegativeExamplesFilter;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.automl.filter.FeaturesFilterExecutor;
import com.dorsadex.automl.search.heuristic.ie.FeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsAggregator;
import com.dorsadex.automl.search.heuristic.ie.IeFeatureResultsPrinter;
import com.dorsadex.automl.search.heuristic.ie.TargetAnnotationType;
import com.dorsadex.nlp.uima.annotator.instance.FeatureInstanceCreatorDeprecated;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

@Deprecated
public class FastIeFeatureInstanceCreator<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> implements FeatureInstanceCreatorDeprecated {

    /**
     * Maps each extractor to the name its hashes are grouped under; an extractor missing from the
     * map is added under null.
     */
    private Map<FeatureExtractor, String> extractors;
    /**
     * Folder that receives one "<docId>.csv" per document.
     */
    private Path feResultFolder;
    private Class<SEARCH_T> searchClass;
    private Class<FOCUS_T> focusClass;
    private Class<CHUNK_TYPE> scoredAnnotationClass;
    /**
     * ClearTK chunking that yields one outcome label per focus annotation from the covered scored
     * annotations; "O" marks an annotation outside every chunk.
     */
    private Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;
    /**
     * Handed unchanged to IeFeatureResultsPrinter.
     */
    private boolean compressFeatures;
    private FeatureExtractionExecutor featureExtractionExecutor;
    private FeaturesFilterExecutor featuresFilterExecutor;

    @Override
    public void create(UimaDocument d) throws AnalysisEngineProcessException {
        // A new filter per call that picks which focus annotations of a search annotation get
        // features; this set can differ from the covered list used for outcomes.
        BaseAnnotationFilter filter = new KeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        // The wrapper is built over d's CAS: selects run against it and its JCas feeds the
        // chunking, while the executor below receives d itself.
        Document document = new Document(d.getCas());
        Collection<SEARCH_T> searchElements = document.select(searchClass);

        IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();
        // All search annotations feed one aggregator, so the CSV holds per-document totals; with
        // none found, an aggregator with nothing added is still printed.
        for (SEARCH_T search : searchElements) {
            Set<FOCUS_T> extractedFocusElements = filter.filter(document, search);
            List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, search);
            // The covered chunk annotations are copied into a new list before the chunking
            // receives them.
            List<CHUNK_TYPE> chunkAnnotations = new ArrayList<>(document.selectCovered(scoredAnnotationClass, search));
            // Outcomes span every covered focus annotation, but features come only from the
            // filtered set; a filtered annotation with no outcome gets null, which is not "O", so
            // it counts as GOLD.
            Map<FOCUS_T, String> outcomes = createOutcomes(document.getJCas(), focusAnnotations, chunkAnnotations);
            featureExtractionExecutor.extractFeatures(d, extractedFocusElements, features -> {
                // "O" is the outcome of a focus annotation outside of any chunk
                TargetAnnotationType focusElementType = "O".equals(outcomes.get(features.getFocusAnnotation()))
                        ? TargetAnnotationType.OUTSIDE
                        : TargetAnnotationType.GOLD;
                features.getExtractorFeatures().forEach((extractor, featureList) -> {
                    // Only the feature name is hashed, so features sharing a name but not a value
                    // give generateHash the same input.
                    List<String> featureHashes = featureList.stream().map(nlpFeature -> FeatureExtractorHashUtils.generateHash(nlpFeature.getName())).collect(Collectors.toList());
                    // Hashes are grouped under the extractor's name from extractors.
                    aggregator.add(extractors.get(extractor), featureHashes, focusElementType);
                });
                // The whole features object also goes to the shared filter executor, besides its
                // hashes going to the aggregator.
                featuresFilterExecutor.add(features);
            });
        }

        // The file name drops only the folder, so "in/inv_7.pdf" becomes "inv_7.pdf.csv" and
        // "in/inv_7.txt" becomes "inv_7.txt.csv".
        final String docId = FilenameUtils.getName(d.getId());
        final FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);
        try {
            // A write failure is rethrown unchecked, keeping the IOException as cause, since
            // create declares only AnalysisEngineProcessException.
            printer.print(feResultFolder.resolve(docId + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Fills a per-document aggregator the same way as the loop in create, passing each search
     * annotation's work to extractFeatures, but prints nothing; chunking failures surface as
     * AnalysisEngineProcessException.
     */
    private IeFeatureResultsAggregator collectAggregator(UimaDocument d) throws AnalysisEngineProcessException {
        BaseAnnotationFilter filter = new KeepAllNegativeExamplesFilter<>(searchClass, focusClass, scoredAnnotationClass);
        Document document = new Document(d.getCas());
        Collection<SEARCH_T> searchElements = document.select(searchClass);

        IeFeatureResultsAggregator aggregator = new IeFeatureResultsAggregator();

        for (SEARCH_T search : searchElements) {
            Set<FOCUS_T> extractedFocusElements = filter.filter(document, search);
            List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, search);
            List<CHUNK_TYPE> chunkAnnotations = new ArrayList<>(document.selectCovered(scoredAnnotationClass, search));
            Map<FOCUS_T, String> outcomes = createOutcomes(document.getJCas(), focusAnnotations, chunkAnnotations);
            extractFeatures(d, extractedFocusElements, outcomes, aggregator);
        }
        return aggregator;
    }

    /**
     * Runs the executor over the chosen focus annotations; per callback, it tags the annotation by
     * its outcome, adds the hashed feature names to aggregator, and passes the features to the
     * filter executor.
     */
    private void extractFeatures(UimaDocument d, Set<FOCUS_T> extractedFocusElements, Map<FOCUS_T, String> outcomes, IeFeatureResultsAggregator aggregator) {
        featureExtractionExecutor.extractFeatures(d, extractedFocusElements, features -> {
            // "O" is the outcome of a focus annotation outside of any chunk
            TargetAnnotationType focusElementType = "O".equals(outcomes.get(features.getFocusAnnotation()))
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
     * Writes aggregator to "<docId>.csv" in feResultFolder, with docId used exactly as passed.
     */
    private void printAggregator(IeFeatureResultsAggregator aggregator, String docId) {
        final FeatureResultsPrinter printer = new IeFeatureResultsPrinter(aggregator, compressFeatures);
        try {
            printer.print(feResultFolder.resolve(docId + ".csv"));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write features for document", e);
        }
    }

    /**
     * Pairs ClearTK labels with focus annotations by position: annotations [a, b, c] with labels
     * [L0, L1, "O"] give {a=L0, b=L1, c="O"}, kept in order by LinkedHashMap. Fewer labels leave
     * later annotations without an entry, and more labels make focusAnnotations.get throw
     * IndexOutOfBoundsException.
     */
    public Map<FOCUS_T, String> createOutcomes(JCas cas, List<FOCUS_T> focusAnnotations, List<CHUNK_TYPE> scoredAnnotations) throws AnalysisEngineProcessException {
        final List<String> outcomeLabels = chunking.createOutcomes(cas, focusAnnotations, scoredAnnotations);
        Map<FOCUS_T, String> outcomes = new LinkedHashMap<>();
        for (int i = 0; i < outcomeLabels.size(); i++) {
            String outcome = outcomeLabels.get(i);
            outcomes.put(focusAnnotations.get(i), outcome);
        }
        return outcomes;
    }

    /**
     * Every setter writes into the single instance created with the Builder, and build returns
     * that instance itself, so later setter calls still change it.
     */
    public static class Builder<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {

        private FastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator = new FastIeFeatureInstanceCreator<>();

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

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> chunking(Chunking<String, FOCUS_T, CHUNK_TYPE> theChunking) {
            outcomeCreator.chunking = theChunking;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractors(Map<FeatureExtractor, String> theExtractors) {
            outcomeCreator.extractors = theExtractors;
            return this;
        }

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(FeatureExtractionExecutor executor) {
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

        public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> featuresFilterExecutor(FeaturesFilterExecutor executor) {
            outcomeCreator.featuresFilterExecutor = executor;
            return this;
        }

        /**
         * Fields never set remain null, or false for compressFeatures.
         */
        public FastIeFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
            return outcomeCreator;
        }
    }
}
