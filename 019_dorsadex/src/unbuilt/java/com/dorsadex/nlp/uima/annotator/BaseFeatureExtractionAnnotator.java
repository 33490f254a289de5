/*
 * Runs a ClearTK sequence annotator that labels spans inside each search annotation (sentences by
 * default), with one outcome label per covered focus annotation (tokens by default). For every
 * focus annotation, each extractor's features are gathered in list order and tagged with that
 * extractor's position through UnifiedFeature.convertFeatures. In training, gold Chunk annotations
 * become BIESO labels that are written with the features and covered texts. In classification, the
 * predicted labels for the whole document are turned back into Chunk annotations. Extractors get
 * onStart before and onComplete after each document, and subclasses fill the extractor list by
 * overriding initExtractors.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.component.IParentComponentAware;
import com.dorsadex.nlp.uima.api.writer.DocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.Instances;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryAware;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryProvider;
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
import org.apache.uima.fit.descriptor.ExternalResource;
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
 * SEARCH_T is the span that forms one sequence, and FOCUS_T is the unit that receives one outcome
 * label within it.
 */
public abstract class BaseFeatureExtractionAnnotator<SEARCH_T extends Annotation, FOCUS_T extends Annotation>
		extends CleartkSequenceAnnotator<String> {

	/**
	 * Each extractor's position in this list is the index passed to
	 * UnifiedFeature.convertFeatures, so reordering extractors changes how their features are
	 * tagged.
	 */
	protected List<BaseFeatureExtractor<FOCUS_T>> extractors;
	/**
	 * Built in initialize from focusTClass, it converts per-focus labels to Chunk annotations
	 * whose type is stored in the chunkType feature, and converts gold chunks back to labels.
	 */
	protected BiesoChunking<FOCUS_T, Chunk> chunking;
	@ConfigurationParameter(name = "focusTClass", mandatory = false, defaultValue = "org.cleartk.token.type.Token")
	protected Class<FOCUS_T> focusTClass;
	@ConfigurationParameter(name = "searchTClass", mandatory = false, defaultValue = "org.cleartk.token.type.Sentence")
	protected Class<SEARCH_T> searchTClass;

	/**
	 * This is optional, so extractors implementing MultiDictionaryAware may receive null when no
	 * provider is bound.
	 */
	@ExternalResource(key = "multiDictionaryProvider", mandatory = false)
	private MultiDictionaryProvider multiDictionaryProvider;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		try {
			// The superclass must run first so that configuration fields, dataWriter and
			// classifier are set before they are used below.
			super.initialize(context);

			// This must come before the dictionary wiring, which streams over the list it creates.
			initExtractors();

			extractors.stream().filter(o -> o instanceof MultiDictionaryAware)
					.forEach(o -> ((MultiDictionaryAware) o).setDictionary(multiDictionaryProvider));

			chunking = new BiesoChunking<>(focusTClass, Chunk.class, "chunkType");

			// This lets the writer or classifier reach back to this annotator.
			if (dataWriter instanceof IParentComponentAware) {
                ((IParentComponentAware) dataWriter).setParentComponent(this);
            }
			if (classifier instanceof IParentComponentAware) {
				((IParentComponentAware) classifier).setParentComponent(this);
			}
		} catch (Exception e) {
			// Any failure, including one from extractor setup, is reported as an initialization
			// failure.
			throw new ResourceInitializationException(e);
		}
	}

	private void setDictionaries() {
		extractors.stream().filter(o -> o instanceof MultiDictionaryAware)
				.forEach(o -> ((MultiDictionaryAware) o).setDictionary(multiDictionaryProvider));
	}

	@Override
	public void process(JCas cas) throws AnalysisEngineProcessException {
		Document document = new Document(cas);
		// Extractors are told about the document before any search annotation is selected or any
		// feature is extracted.
		startDocumentProcessing(document);

		if (dataWriter instanceof DocumentAwareWriter) {
			((DocumentAwareWriter) dataWriter).startDocument(cas);
		}

		List<SEARCH_T> searchAnnotations = selectSearchAnnotations(cas);

		if (this.isTraining()) {
			writeTrainingInstances(cas, document, searchAnnotations);
		} else {
			classifyDocument(cas, document, searchAnnotations);
		}

		endDocumentProcessing();
	}

	/**
	 * Focus annotations from every sequence are gathered in document order into one list that
	 * lines up index by index with outcomes. For example, sentences of 3 and 2 tokens give 5 focus
	 * annotations and 5 labels, which are chunked together at the end.
	 */
	private void classifyDocument(JCas cas, Document document, List<SEARCH_T> searchAnnotations) throws AnalysisEngineProcessException {
		List<String> outcomes = new ArrayList<>();
		List<FOCUS_T> allFocusAnnotations = new ArrayList<>();

		for (SEARCH_T sa : searchAnnotations) {
			List<List<Feature>> instances = Lists.newArrayList();

			List<FOCUS_T> focusAnnotations = selectFocusAnnotations(cas, sa);
			// This list must grow in step with outcomes, or createChunks would pair labels with
			// the wrong tokens.
			allFocusAnnotations.addAll(focusAnnotations);
			for (int i = 0; i < focusAnnotations.size(); i++) {
				List<Feature> features = Lists.newArrayList();

				FOCUS_T focusAnnotation = focusAnnotations.get(i);
				for (int extractorIndex = 0; extractorIndex < extractors.size(); extractorIndex++) {
					features.addAll(
							UnifiedFeature.convertFeatures(
									extractorIndex,
								extractFeatures(document, sa, focusAnnotation, extractors.get(extractorIndex))
							)
					);
				}

				instances.add(features);
			}

			// One classification per search annotation, that is, per sequence, as in training.
			outcomes.addAll(classifier.classify(instances));
		}

		// Chunks are built once for the whole document, then ChunkUtils annotates them using
		// searchTClass.
		ChunkUtils.setProbabilityToChunks(cas, chunking.createChunks(cas, allFocusAnnotations, outcomes), searchTClass);
	}

	/**
	 * Each search annotation is written as one sequence instance, so the writer sees the sentence
	 * boundaries.
	 */
	private void writeTrainingInstances(JCas cas, Document document, List<SEARCH_T> searchAnnotations) throws AnalysisEngineProcessException {
		for (SEARCH_T sa : searchAnnotations) {
			List<FOCUS_T> focusAnnotations = selectFocusAnnotations(cas, sa);
            List<String> texts = new ArrayList<>();

            List<List<Feature>> instanceFeatures = new ArrayList<>();
            for (FOCUS_T focusAnnotation : focusAnnotations) {
                List<Feature> features = new ArrayList<>();

                for (int i = 0; i < extractors.size(); i++) {
                    features.addAll(
                    		UnifiedFeature.convertFeatures(
                    				i,
									extractFeatures(document, sa, focusAnnotation, extractors.get(i))
							)
					);
                }
                instanceFeatures.add(features);
                // The texts stay aligned with instanceFeatures, one entry per focus annotation,
                // for Instances.toInstances.
                texts.add(focusAnnotation.getCoveredText());
            }
			// Gold labels come from the Chunk annotations already in the CAS that lie within this
			// search annotation.
			List<String> chunkLabels = createOutcomes(cas, sa, focusAnnotations);
			dataWriter.write(Instances.toInstances(chunkLabels, instanceFeatures, texts));
		}
		// This closes the document that process opened on a DocumentAwareWriter.
		if(dataWriter instanceof DocumentAwareWriter) {
			((DocumentAwareWriter) dataWriter).endDocument(cas);
		}
    }

	protected void startDocumentProcessing(Document document) {
		extractors.forEach((extractor) -> extractor.onStart(document, focusTClass));
	}

	protected void endDocumentProcessing() {
		extractors.forEach(BaseFeatureExtractor::onComplete);
	}

	protected List<String> createOutcomes(JCas cas, SEARCH_T sa, List<FOCUS_T> focusAnnotations)
			throws AnalysisEngineProcessException {

        // Only chunks covered by sa are used, so a chunk that crosses a sentence boundary is
        // ignored for that sentence.
        List<Chunk> chunks = JCasUtil.selectCovered(cas, Chunk.class, sa);
        return chunking.createOutcomes(cas, focusAnnotations, chunks);
	}

	protected List<SEARCH_T> selectSearchAnnotations(JCas cas) {
		return Lists.newArrayList(JCasUtil.select(cas, searchTClass));
	}

	protected List<FOCUS_T> selectFocusAnnotations(JCas cas, SEARCH_T sa) {
		return JCasUtil.selectCovered(cas, focusTClass, sa);
	}

	/**
	 * The search annotation is not used here, but it is passed so an override can use sentence
	 * context.
	 */
	protected Collection<Feature> extractFeatures(Document document, SEARCH_T sa, FOCUS_T focus,
												  BaseFeatureExtractor<FOCUS_T> extractor)
		throws FeatureExtractorException {
		return extractor.extract(document, focus);
	}

	/**
	 * This requires that initExtractors has already created the list.
	 */
	protected void addExtractor(BaseFeatureExtractor<FOCUS_T> extractor) {
		this.extractors.add(extractor);
	}

	protected void addExtractors(Collection<BaseFeatureExtractor<FOCUS_T>> extractors) {
		extractors.forEach(this::addExtractor);
	}

	/**
	 * An override that adds extractors has to create the list first, for example by calling this
	 * method.
	 */
	protected void initExtractors() throws ResourceInitializationException {
		extractors = new ArrayList<>();
	}

	@Override
	public void collectionProcessComplete() throws AnalysisEngineProcessException {
		super.collectionProcessComplete();
		// The classifier is closed only if it implements Closeable, and a close failure is only
		// logged.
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
		super.destroy();
		// Each extractor's destroy is called after the superclass has been torn down.
		extractors.forEach(FeatureExtractor::destroy);
	}
}
