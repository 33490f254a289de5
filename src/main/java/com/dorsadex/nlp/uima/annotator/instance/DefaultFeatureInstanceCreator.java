/*
 * Turns each document into training instances, one per focus annotation inside each search
 * annotation, labelled from the scored chunks that annotation covers. For each search annotation
 * the configured filters decide which focus annotations stay trainable, and the extraction
 * executor supplies features. The resulting instances pass through a queue to a single writer
 * thread, and the caller waits on that thread before moving on. A document whose search
 * annotations cover no focus annotation still yields one "O" instance without features. Gold
 * values seen so far build up in a shared set that outlives each document.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.nlp.uima.annotator.instance.filter.BaseAnnotationFilter;
import com.dorsadex.nlp.uima.annotator.instance.filter.IgnorePageWithoutGoldsFilter;
import com.dorsadex.nlp.uima.annotator.instance.filter.IgnoreSameDocumentFilter;
import com.dorsadex.nlp.uima.annotator.instance.filter.SkipEqualToGoldValuesFilter;
import com.dorsadex.nlp.uima.annotator.instance.filter.UseAnnotationsOnlyAroundGoldAndNerFilter;
import com.dorsadex.nlp.uima.annotator.util.OutcomeUtils;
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

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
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
 * Default implementation of {@link FeatureInstanceCreator}
 */
public class DefaultFeatureInstanceCreator<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation>
		implements FeatureInstanceCreator {

	/**
	 * Shared with every IgnoreSameDocumentFilter this creator builds and never cleared here, so it
	 * collects gold values from all documents passed to create.
	 */
	private Set<String> usedGolds = ConcurrentHashMap.newKeySet();

	private boolean skipPagesWithoutGolds;
	private boolean ignoreSameDocument;
	private int windowSizeAroundGoldAndNer;
	private Set<String> nerCandidates;
	private boolean removeDupValueTokens;

	private Class<SEARCH_T> searchClass;
	private Class<FOCUS_T> focusClass;
	private Class<CHUNK_TYPE> scoredAnnotationClass;
	private Chunking<String, FOCUS_T, CHUNK_TYPE> chunking;

	private Set<Long> filteredFeatures;

	private DataWriter<String> dataWriter;

	/**
	 * Every instance produced by extraction is written on this one thread, in the order it was
	 * queued; the daemon flag keeps the thread from holding the JVM open.
	 */
	private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
			.setNameFormat("Instance-write-thread-%d")
			.setDaemon(true)
			.build());

	private FeatureExtractionExecutor featureExtractionExecutor;

	private DefaultFeatureInstanceCreator() {
		// to force instance creation through builder
	}

	@Override
	public void create(UimaDocument uimaDocument) throws AnalysisEngineProcessException {

		JCas jCas = uimaDocument.getCas();

		if (dataWriter instanceof DocumentAwareWriter) {
			((DocumentAwareWriter) dataWriter).startDocument(jCas);
		}

		// written is false when the document has no search annotation or none of them covers a
		// focus annotation; the single "O" instance then means the writer still receives one
		// instance for the document.
		boolean written = writeInstances(new Document(jCas), uimaDocument);

		if (!written) {
			writeNonEntityInstance();
		}

		if (dataWriter instanceof DocumentAwareWriter) {
			((DocumentAwareWriter) dataWriter).endDocument(jCas);
		}
	}

	private boolean writeInstances(Document document, UimaDocument uimaDocument) throws AnalysisEngineProcessException {

		boolean resultState = false;

		// Filters are rebuilt for every document. A focus annotation stays trainable only if every
		// filter returns it: with focus annotations {a, b, c}, one filter returning {a, b} and
		// another returning {b, c}, only b is kept; with no filters enabled, all are kept.
		final List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = createFilters();

		Collection<SEARCH_T> searchAnnotations = document.select(searchClass);
		for (SEARCH_T searchAnnotation : searchAnnotations) {

			List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, searchAnnotation);
			Set<FOCUS_T> keptFocusAnnotations = new HashSet<>(focusAnnotations);
			for (BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> filter : filters) {
				Collection<FOCUS_T> filteredFocusAnnotations = filter.filter(document, searchAnnotation);
				keptFocusAnnotations.retainAll(filteredFocusAnnotations);
			}

			List<CHUNK_TYPE> dataValueChunks = new ArrayList<>(document.selectCovered(scoredAnnotationClass, searchAnnotation));
			Map<FOCUS_T, String> focusValues = mapFocusValues(document, dataValueChunks);
			// Outcomes cover all covered focus annotations, not only the kept ones, because
			// filtered annotations are still written, just flagged to skip on training.
			Map<FOCUS_T, String> outcomes = OutcomeUtils.createOutcomes(document.getJCas(), chunking, focusAnnotations, dataValueChunks);

			extractAndWriteInstances(focusAnnotations, keptFocusAnnotations, focusValues, outcomes, uimaDocument);

			resultState |= !focusAnnotations.isEmpty();

			// Gold values are added only after this search annotation's instances are written, so
			// a filter sharing usedGolds sees values from earlier search annotations and earlier
			// documents, while the current values only affect later ones.
			usedGolds.addAll(focusValues.values());
		}

		return resultState;
	}

	private void extractAndWriteInstances(Collection<FOCUS_T> focusAnnotations, Set<FOCUS_T> keptFocusAnnotations,
	                                      Map<FOCUS_T, String> focusValues, Map<FOCUS_T, String> outcomes, UimaDocument uimaDocument) {
		// The queue is unbounded, so put never waits on capacity and extraction is not held back
		// by the writer; queued instances stay in memory until written.
		BlockingQueue<InstanceWithText> instanceQueue = new LinkedBlockingQueue<>();

		// The consumer stops at the first instance with a null outcome, which is the end marker
		// added in the finally block below. outcomes must therefore hold every focus annotation
		// handed to extraction, or that annotation's instance would end the loop early.
		Future writerFuture = writeExecutorService.submit(() -> {

			try {
				InstanceWithText instance;
				do {
					instance = instanceQueue.take();
					if (instance.getOutcome() != null) {
						write(instance);
					}
				} while (instance.getOutcome() != null);
			} catch (CleartkProcessingException e) {
				// A failure ends the task with this exception, which writerFuture.get below
				// rethrows wrapped in an ExecutionException.
				throw new SdkException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SdkException(e);
			}
		});

		try {
		this.featureExtractionExecutor.extractFeatures(uimaDocument, focusAnnotations,
				focusFeatures -> {
					Annotation focusAnnotation = focusFeatures.getFocusAnnotation();
					// value is null for a focus annotation that lies in no data value chunk.
					String value = focusValues.get(focusAnnotation);
					String focus = focusAnnotation.getCoveredText();
					int focusBegin = focusAnnotation.getBegin();
					int focusEnd = focusAnnotation.getEnd();
					String outcome = outcomes.get(focusAnnotation);
					InstanceWithText instance = new InstanceWithText(
							outcome,
							FeatureConverter.convertCleartkToSdkFeatures(filterFeatures(focusFeatures)),
							focus,
							value,
							focusBegin,
							focusEnd
					);
					// Instances rejected by any filter are still written, only flagged
					// skipOnTrain.
					if (!keptFocusAnnotations.contains(focusAnnotation)) {
						instance.setSkipOnTrain(Boolean.TRUE);
					}

					try {
						instanceQueue.put(instance);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new SdkException(e);
					}
				});
		} finally {
			// The end marker goes in after all instances, even when extraction fails. Waiting on the
			// future means every write finishes before create reaches endDocument.
			instanceQueue.add(new InstanceWithText(null, Collections.emptyList(), null));
		}

		try {
			// Blocks until the writer has consumed the end marker, so every instance of this
			// search annotation is written before the next search annotation starts.
			writerFuture.get();
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	/**
	 * A null set turns filtering off. Otherwise only features whose name hash is in the set
	 * survive, so an empty set drops every feature.
	 */
	private List<Feature> filterFeatures(FocusFeatures focusFeatures) {
		if (filteredFeatures != null) {
			return focusFeatures.getAllFeatures().stream()
					.filter(feature -> filteredFeatures.contains(FeatureExtractorHashUtils.generateHash(feature.getName())))
					.collect(Collectors.toList());
		}
		return focusFeatures.getAllFeatures();
	}

	/**
	 * Filters are added in a fixed order, each only when its option is on, and a window size of
	 * zero or below turns the window filter off. The same-document filter receives the live
	 * usedGolds set.
	 */
	private List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> createFilters() {
		List<BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE>> filters = new ArrayList<>();
		if (skipPagesWithoutGolds) {
			filters.add(new IgnorePageWithoutGoldsFilter<>(searchClass, focusClass, scoredAnnotationClass));
		}
		if (ignoreSameDocument) {
			filters.add(new IgnoreSameDocumentFilter<>(searchClass, focusClass, scoredAnnotationClass, usedGolds));
		}
		if (windowSizeAroundGoldAndNer > 0) {
			filters.add(new UseAnnotationsOnlyAroundGoldAndNerFilter<>(searchClass, focusClass, scoredAnnotationClass,
					windowSizeAroundGoldAndNer, nerCandidates));
		}
		if (removeDupValueTokens) {
			filters.add(new SkipEqualToGoldValuesFilter<>(searchClass, focusClass, scoredAnnotationClass));
		}
		return filters;
	}

	/**
	 * Maps each focus annotation inside a data value chunk to its gold value: the chunk's data
	 * value for ExtendedChunk when set, otherwise its covered text. The first chunk wins because
	 * overlapping chunks can yield the same annotation, and toMap throws on duplicate keys.
	 */
	private Map<FOCUS_T, String> mapFocusValues(Document document, List<CHUNK_TYPE> dataValueChunks) {
		return dataValueChunks.stream()
				.flatMap(chunk -> document.selectCovered(focusClass, chunk).stream()
						.map(focusAnnotation -> new AbstractMap.SimpleEntry<FOCUS_T, String>(focusAnnotation,
								chunk instanceof ExtendedChunk && ((ExtendedChunk) chunk).getDataValue() != null
										? ((ExtendedChunk) chunk).getDataValue()
										: focusAnnotation.getCoveredText())))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
	}

	/**
	 * Written on the calling thread after every queued write has finished, with no features and
	 * empty text.
	 */
	private void writeNonEntityInstance() throws CleartkProcessingException {
		InstanceWithText instance = new InstanceWithText(
				"O",
				new ArrayList<>(),
				"");
		write(instance);
	}

	/**
	 * The text, value and span reach the unified feature file through the writer's InstanceWithText
	 * overload; any other ClearTK writer gets a plain instance.
	 */
	private void write(InstanceWithText<String> instance) throws CleartkProcessingException {
		if (dataWriter instanceof UnifiedPerDocumentDataWriter) {
			((UnifiedPerDocumentDataWriter) dataWriter).write(instance);
		} else {
			// Other writers get only the outcome and the features converted back to ClearTK form;
			// the text, value and span are dropped.
			dataWriter.write(new Instance<>(instance.getOutcome(), instance.getFeatures().stream()
					.map(FeatureConverter::convertSdkFeatureToCleartk)
					.collect(Collectors.toList())));
		}
	}

	public static class Builder<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> {

		/**
		 * The builder fills one creator in place, and build returns that same object, so setters
		 * called after build change the creator already built. Fields left unset stay null, false
		 * or zero.
		 */
		private DefaultFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> outcomeCreator = new DefaultFeatureInstanceCreator<>();

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> searchClass(Class<SEARCH_T> searchClass) {
			outcomeCreator.searchClass = searchClass;
			return this;
		}

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> focusClass(Class<FOCUS_T> focusClass) {
			outcomeCreator.focusClass = focusClass;
			return this;
		}

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> scoredAnnotationClass(Class<CHUNK_TYPE> chunkTypeClass) {
			outcomeCreator.scoredAnnotationClass = chunkTypeClass;
			return this;
		}

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> chunking(Chunking<String, FOCUS_T, CHUNK_TYPE> chunking) {
			outcomeCreator.chunking = chunking;
			return this;
		}

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> extractorExecutor(FeatureExtractionExecutor extractorExecutor) {
			outcomeCreator.featureExtractionExecutor = extractorExecutor;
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

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> windowSizeAroundGoldAndNer(int windowSize) {
			outcomeCreator.windowSizeAroundGoldAndNer = windowSize;
			return this;
		}

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> nerCandidates(Collection<String> nerCandidates) {
			// A null or empty collection becomes an empty set. Otherwise the candidates are copied
			// into a new set, so later changes to the caller's collection do not reach this
			// creator; if this is never called, the field stays null.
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

		public Builder<SEARCH_T, FOCUS_T, CHUNK_TYPE> filteredFeatures(Set<Long> filteredFeatures) {
			outcomeCreator.filteredFeatures = filteredFeatures;
			return this;
		}

		public DefaultFeatureInstanceCreator<SEARCH_T, FOCUS_T, CHUNK_TYPE> build() {
			return outcomeCreator;
		}
	}
}
