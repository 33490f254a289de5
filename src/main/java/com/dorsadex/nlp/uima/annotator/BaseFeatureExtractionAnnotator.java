/*
 * Base sequence labeller for UIMA that turns each search annotation (Sentence by default) into one
 * sequence, with one feature list per covered focus annotation (Token by default). Each feature
 * list is the concatenation of every registered extractor's output. In training, the lists go to
 * dataWriter together with BIESO outcomes taken from the gold Chunks inside the sentence.
 * Otherwise, the classifier's labels are flattened and turned back into Chunk annotations.
 * initialize must run first, because it creates the extractor list that subclasses fill and the
 * chunking object. process calls every extractor's onStart before any extraction and its
 * onComplete afterwards.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.Instances;
import com.dorsadex.nlp.uima.util.ChunkUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;
import org.cleartk.ml.CleartkSequenceAnnotator;
import org.cleartk.ml.Feature;
import org.cleartk.ml.chunking.BiesoChunking;
import org.cleartk.ne.type.Chunk;

/**
 * Sequence labeller. Each search annotation (Sentence by default) is one sequence of focus
 * annotations (Token by default). BIESO outcomes become Chunk annotations whose type is stored in
 * "chunkType".
 */
public abstract class BaseFeatureExtractionAnnotator<SEARCH_T extends Annotation, FOCUS_T extends Annotation>
        extends CleartkSequenceAnnotator<String> {

    /**
     * Null until initExtractors runs, so addExtractor must not be called before that.
     */
    protected List<BaseFeatureExtractor<FOCUS_T>> extractors;
    /**
     * Used in both directions: createOutcomes turns gold chunks into labels for training, and
     * createChunks turns predicted labels into chunks for classification.
     */
    protected BiesoChunking<FOCUS_T, Chunk> chunking;

    /**
     * uimaFIT loads this class from configuration, and nothing checks at runtime that it really
     * matches FOCUS_T.
     */
    @ConfigurationParameter(name = "focusTClassOld", mandatory = false, defaultValue = "org.cleartk.token.type.Token")
    protected Class<FOCUS_T> focusTClass;

    @ConfigurationParameter(name = "searchTClassOld", mandatory = false, defaultValue = "org.cleartk.token.type.Sentence")
    protected Class<SEARCH_T> searchTClass;

    @Override
    public void initialize(UimaContext uimaContext) throws ResourceInitializationException {
        // Any failure, including one from super.initialize, is rethrown as an initialization
        // error.
        try {
            super.initialize(uimaContext);

            // Runs before chunking is assigned, so an overriding initExtractors that reads
            // chunking would still see null.
            initExtractors();
            // Built after super.initialize, because focusTClass comes from configuration set
            // there.
            chunking = new BiesoChunking<>(focusTClass, Chunk.class, "chunkType");

        }
        catch(Exception e){
            // Checked and unchecked failures alike leave initialize as
            // ResourceInitializationException.
            throw new ResourceInitializationException(e);
        }

    }

    @Override
    public void process(final JCas cas) throws AnalysisEngineProcessException {
        // The same Document instance is passed to every extractor's onStart and to every extract
        // call for this CAS.
        final Document document = new Document(cas);
        startDocumentProcessing(document);

        // startDocument is called in both modes, while endDocument is called only at the end of
        // writeFeatures.
        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).startDocument(cas);
        }

        final List<SEARCH_T> searchAnnotations = selectSearchAnnotations(cas);

        if (isTraining()) {
            writeFeatures(cas, document, searchAnnotations);
        } else {
            classifyFeatures(cas, document, searchAnnotations);
        }

        // If writing or classification throws, this call is skipped and the extractors' onComplete
        // does not run for the document.
        endDocumentProcessing();
    }

    private void classifyFeatures(JCas cas, Document document, List<SEARCH_T> searchAnnotations) throws AnalysisEngineProcessException {
        // Each sentence is classified as one sequence, as in training. Focus annotations and labels
        // are flattened in the same order, so label i belongs to focus annotation i.
        final List<String> classification = new ArrayList<>();
        final List<FOCUS_T> focusAnnotations = new ArrayList<>();

        for (final SEARCH_T searchAnnotation : searchAnnotations) {
            final List<List<Feature>> instanceFeatures = Lists.newArrayList();
            // Only focus annotations lying fully inside this sentence are selected, so a token
            // that crosses a sentence boundary gets neither features nor a label.
            final List<FOCUS_T> currentFocusAnnotations = selectFocusAnnotations(cas, searchAnnotation);
            focusAnnotations.addAll(currentFocusAnnotations);

            for (int i = 0; i < currentFocusAnnotations.size(); i++) {
                final List<Feature> features = Lists.newArrayList();

                final FOCUS_T focusAnnotation = currentFocusAnnotations.get(i);

                // Features are appended in extractor registration order, so changing the order of
                // addExtractor calls changes the order of each feature list.
                for (int j = 0; j < extractors.size(); j++) {
                    final Collection<Feature> extractedFeatures =
                            extractFeatures(document, searchAnnotation, focusAnnotation, extractors.get(j));

                    final List<Feature> unifiedFeatures = new ArrayList<>(extractedFeatures);
                    features.addAll(unifiedFeatures);
                }

                instanceFeatures.add(features);
            }

            // The classifier returns one label per instance of this sentence, and those labels are
            // appended after the previous sentences' labels. Correct alignment needs that count to
            // equal currentFocusAnnotations.size().
            classification.addAll(classifier.classify(instanceFeatures));
        }

        // Under BIESO, the labels B-PER, E-PER and O over "John", "Smith" and "runs" give one
        // Chunk over "John Smith" with chunkType PER.
        final Collection<Chunk> chunks = chunking.createChunks(cas, focusAnnotations, classification);

        // searchTClass is passed under an unchecked cast as a ScoredAnnotation subclass, together
        // with a list copy of the new chunks.
        ChunkUtils.setProbabilityToChunks(cas, new ArrayList<>(chunks),
                (Class<? extends org.cleartk.score.type.ScoredAnnotation>) searchTClass);
    }

    private void writeFeatures(final JCas cas,
                               final Document document,
                               final List<SEARCH_T> searchAnnotations) throws AnalysisEngineProcessException {

        // One write per sentence. A sentence without focus annotations still writes empty lists.
        for (final SEARCH_T searchAnnotation : searchAnnotations) {
            final List<FOCUS_T> focusAnnotations = selectFocusAnnotations(cas, searchAnnotation);
            final List<String> coveredTexts = new ArrayList<>();
            final List<List<Feature>> instanceFeatures = new ArrayList<>();

            for (final FOCUS_T focusAnnotation : focusAnnotations) {
                final List<Feature> unifiedFeatures = new ArrayList<>();
                for (int i = 0; i < extractors.size(); i++) {
                    final Collection<Feature> extractedFeatures =
                            extractFeatures(document,
                                    searchAnnotation,
                                    focusAnnotation,
                                    extractors.get(i));

                    unifiedFeatures.addAll(extractedFeatures);
                }

                instanceFeatures.add(unifiedFeatures);
                // Covered texts stay index-aligned with the feature lists and the outcomes.
                coveredTexts.add(focusAnnotation.getCoveredText());
            }

            // Outcomes come from the same focusAnnotations list, so outcome i, feature list i and
            // covered text i all refer to one token.
            final List<String> outcomes = createOutcomes(cas, searchAnnotation, focusAnnotations);
            // Each call carries one whole sentence as a sequence, and the three lists are combined
            // positionally.
            dataWriter.write(Instances.toInstances(outcomes, instanceFeatures, coveredTexts));
        }

        if (dataWriter instanceof DocumentAwareWriter) {
            ((DocumentAwareWriter) dataWriter).endDocument(cas);
        }
    }

    protected void startDocumentProcessing(Document document) {
        // Each extractor receives the focus class along with the document, before any extract call
        // for that document.
        extractors.forEach((extractor) -> extractor.onStart(document, focusTClass));
    }

    protected void endDocumentProcessing() {
        extractors.forEach(BaseFeatureExtractor::onComplete);
    }

    protected List<String> createOutcomes(
            final JCas cas,
            final SEARCH_T searchAnnotation,
            final List<FOCUS_T> focusAnnotations) throws AnalysisEngineProcessException {

        // Only gold chunks lying fully inside the sentence are used.
        final List<Chunk> gold = JCasUtil.selectCovered(cas, Chunk.class, searchAnnotation);
        // Produces one label per focus annotation, and tokens outside every gold chunk get O. For
        // example, a gold PER chunk over the second and third of four tokens gives O, B-PER,
        // E-PER, O.
        return chunking.createOutcomes(cas, focusAnnotations, gold);
    }

    protected List<SEARCH_T> selectSearchAnnotations(final JCas cas) {
        // The search annotations are copied into a new list in CAS index order.
        return Lists.newArrayList(JCasUtil.select(cas, searchTClass));
    }

    protected List<FOCUS_T> selectFocusAnnotations(final JCas cas,
                                                             final SEARCH_T searchAnnotation) {
        return JCasUtil.selectCovered(
                cas,
                focusTClass,
                searchAnnotation
        );
    }

    /**
     * By default only the focus annotation is passed to the extractor.
     */
    protected Collection<Feature> extractFeatures(
            final Document document,
            final SEARCH_T searchAnnotation,
            final FOCUS_T focusAnnotation,
            final BaseFeatureExtractor<FOCUS_T> extractor) throws FeatureExtractorException {

        // Subclasses that need sentence context can override this method to use searchAnnotation,
        // which the default ignores.
        return extractor.extract(document, focusAnnotation);
    }

    protected void addExtractor(BaseFeatureExtractor<FOCUS_T> extractor) {
        extractors.add(extractor);
    }

    protected void addExtractors(Collection<BaseFeatureExtractor<FOCUS_T>> newExtractors) {
        newExtractors.forEach(this::addExtractor);
    }

    protected void initExtractors() throws ResourceInitializationException {
        // Subclasses register extractors after this list is created.
        extractors = new ArrayList<>();
    }

    @Override
    public void collectionProcessComplete() throws AnalysisEngineProcessException {
        super.collectionProcessComplete();
        // Only classifiers that implement Closeable are closed. An IOException is logged at INFO
        // and not rethrown, so shutdown continues.
        if (classifier instanceof Closeable) {
            try {
                ((Closeable) classifier).close();
            } catch (IOException e) {
                getLogger().log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    @Override
    public void destroy() {
        // The superclass teardown runs first, and then each extractor is destroyed in registration
        // order.
        super.destroy();
        // Each extractor's destroy hook runs after the superclass teardown.
        extractors.forEach(FeatureExtractor::destroy);
    }

}
