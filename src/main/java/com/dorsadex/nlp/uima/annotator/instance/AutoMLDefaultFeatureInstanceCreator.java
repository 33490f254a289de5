/*
 * Turns each document into training instances. For every search element it takes the covered focus
 * elements, narrows them with element filters to those worth scoring, pairs each with a chunk data
 * value and a chunking outcome, extracts features and writes one instance per focus element.
 * Writing runs on one daemon thread fed through a per-call queue and stopped by an instance with a
 * null outcome, so extraction and writing overlap while create waits until each search element's
 * instances are written. The Builder sets the private fields directly; unset fields without an
 * initializer stay null, false or zero.
 */
package com.dorsadex.nlp.uima.annotator.instance;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;
import com.dorsadex.mlbridge.ml.DataWriter;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunking;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.api.writer.AutoMLDocumentAwareWriter;
import com.dorsadex.nlp.uima.api.writer.InstanceWithText;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.feature.adapter.ContinuousFeatureAdapter;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.nlp.uima.mapper.AutoMlFeatureMapper;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnorePageWithoutGoldsFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnoreSameDocumentFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.SkipEqualToGoldValuesFilter;
import com.dorsadex.vds.sdk.nlp.component.filter.UseElementsOnlyAroundGoldAndNerFilter;

import java.util.AbstractMap;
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
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class AutoMLDefaultFeatureInstanceCreator<S extends Element, F extends Element, C extends Chunk>
		implements AutoMLFeatureInstanceCreator {
	private Class<S> searchClass;
	private Class<F> focusClass;
	private Class<C> scoredElementClass;
	private AutoMLChunking<String, F, C> chunking;
	private AutoMLFeatureExtractionExecutor featureExtractionExecutor;
	private boolean skipPagesWithoutGolds;
	private boolean ignoreSameDocument;
	private int windowSizeAroundGoldAndNer;
	private Set<String> nerCandidates;
	private boolean removeDupValueTokens;
	/**
	 * Used only when non-empty, and then it replaces the filters built from skipPagesWithoutGolds,
	 * windowSizeAroundGoldAndNer and removeDupValueTokens; the same-document filter is still added
	 * on top.
	 */
	private List<ElementFilter<S, F>> elementFilters = Collections.emptyList();
	/**
	 * Data values of every processed search element, kept across create calls and never cleared;
	 * this same set is handed to IgnoreSameDocumentFilter.
	 */
	private Set<String> usedGolds = ConcurrentHashMap.newKeySet();

	private DataWriter<String> dataWriter;

	/**
	 * One thread writes every instance, so dataWriter sees them in queue order; as a daemon thread
	 * it does not keep the JVM alive.
	 */
	private ExecutorService writeExecutorService = Executors.newSingleThreadExecutor(
			new ThreadFactoryBuilder()
					.setNameFormat("Instance-write-thread-%d")
					.setDaemon(true)
					.build());
	/**
	 * Hashes of feature names to keep; null keeps every feature.
	 */
	private Set<Long> filteredFeatures;
	private ContinuousFeatureAdapter featureAdapter;
	private AutoMlFeatureMapper autoMlFeatureMapper;
	/**
	 * Empty by default, so every extractor lookup gives null and nothing reaches the mapper.
	 */
	private Map<FeatureExtractor<?>, String> featureExtractorHashMapping = Collections.emptyMap();

	/**
	 * Instances come only from the Builder.
	 */
	private AutoMLDefaultFeatureInstanceCreator() {
	}

	@Override
	public void create(Document document) {
		boolean anyFound = false;

		if (dataWriter instanceof AutoMLDocumentAwareWriter) {
			((AutoMLDocumentAwareWriter) dataWriter).startDocument(document);
		}

		// The copy matters because filters.add below would otherwise change the caller's list, or
		// fail on an unmodifiable one.
		List<ElementFilter<S, F>> filters = CollectionUtils.isNotEmpty(elementFilters)
				? new ArrayList<>(elementFilters)
				: createDefaultFilters();

		if (ignoreSameDocument) {
			filters.add(new IgnoreSameDocumentFilter<>(focusClass, scoredElementClass, usedGolds));
		}

		for (S searchElement : document.findAll(searchClass)) {
			List<F> fullElements = document.findCovered(focusClass, searchElement);
			// The filters are intersected: focus {a,b,c} with filter results {a,b} and {b,c,d}
			// leaves {b}; with no filters every focus element is score-worthy.
			Set<F> scoreWorthy = new HashSet<>(fullElements);

			for (ElementFilter<S, F> filter : filters) {
				scoreWorthy.retainAll(filter.filter(document, searchElement));
			}

			List<C> chunks = new ArrayList<>(document.findCovered(scoredElementClass, searchElement));

			Map<F, String> idToText = collectDataValues(document, chunks);

			// Elements outside scoreWorthy are still written, only marked to be skipped in
			// training.
			writeInstances(fullElements, scoreWorthy, idToText, createOutcomes(document, fullElements, chunks), document);

			// Set once any search element covers at least one focus element.
			anyFound |= !fullElements.isEmpty();

			// Values are added only after this search element's instances are written; the set
			// never shrinks.
			usedGolds.addAll(idToText.values());
		}

		// a document without focus elements still gets one empty instance
		if (!anyFound) {
			InstanceWithText instance = new InstanceWithText("O", new ArrayList<>(), "");
			dataWriter.write(instance);
		}

		// Called after the possible empty instance, so that instance is written inside the
		// document's bounds.
		if (dataWriter instanceof AutoMLDocumentAwareWriter) {
			((AutoMLDocumentAwareWriter) dataWriter).endDocument(document);
		}
	}

	/**
	 * Builds a fresh list in a fixed order from the flags; the window filter is added only for a
	 * positive size.
	 */
	private List<ElementFilter<S, F>> createDefaultFilters() {
		List<ElementFilter<S, F>> filters = new ArrayList<>();

		if (skipPagesWithoutGolds) {
			filters.add(new IgnorePageWithoutGoldsFilter<>(focusClass, scoredElementClass));
		}

		if (windowSizeAroundGoldAndNer > 0) {
			filters.add(new UseElementsOnlyAroundGoldAndNerFilter<>(focusClass, scoredElementClass,
					windowSizeAroundGoldAndNer, nerCandidates));
		}

		if (removeDupValueTokens) {
			filters.add(new SkipEqualToGoldValuesFilter<>(focusClass, scoredElementClass));
		}

		return filters;
	}

	private void writeInstances(Collection<F> fullElements, Set<F> scoreWorthy, Map<F, String> idToText,
	                            Map<F, String> outcomes, Document document) {

		// A new unbounded queue per call, so put never blocks on capacity.
		BlockingQueue<InstanceWithText> writeQueue = new LinkedBlockingQueue<>();

		Future<?> writeTask = writeExecutorService.submit(() -> {
			InstanceWithText instance;
			try {
				// The loop ends at the first instance with a null outcome, which the finally block
				// below always enqueues.
				while ((instance = writeQueue.take()).getOutcome() != null) {
					dataWriter.write(instance);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Restores the interrupt flag, then fails the task; the error reaches the caller
				// through writeTask.get.
				throw new SdkException(e);
			}
		});

		try {
		featureExtractionExecutor.extractFeatures(document, fullElements, features -> {
			F scorable = features.getFocusElement();
			// Null when no chunk covers this element.
			String value = idToText.get(scorable);
			String text = scorable.getText();

			int begin = scorable.getBegin();
			int end = scorable.getEnd();
			String label = outcomes.get(scorable);

			InstanceWithText instance = new InstanceWithText(label, selectedFeatures(features), text, value, begin,
					end);

			// Not-score-worthy elements keep their features and label but carry the skip-on-train
			// flag.
			if (!scoreWorthy.contains(scorable)) {
				instance.setSkipOnTrain(Boolean.TRUE);
			}

			try {
				writeQueue.put(instance);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SdkException(e);
			}
		});
		} finally {
			// an instance with a null outcome stops the write task, also when extraction fails
			writeQueue.add(new InstanceWithText(null, Collections.emptyList(), null));
		}

		// Blocks until the writer has drained the queue up to the stop instance; a failure inside
		// the write task, or an interrupt while waiting, is rethrown as SdkException.
		try {
			writeTask.get();
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	private List<Feature> selectedFeatures(AutoMLFocusFeatures features) {
		List<Feature> allFeatures;
		// Features are kept by the hash of their extracted name, before any adaptation.
		if (filteredFeatures != null) {
			allFeatures = features.getAllFeatures()
					.stream()
					.filter(feature -> filteredFeatures.contains(FeatureExtractorHashUtils.generateHash(feature.getName())))
					.collect(Collectors.toList());
		} else {
			allFeatures = features.getAllFeatures();
		}
		// The mapper records the extractor id of each feature under the name it is written with.
		if (autoMlFeatureMapper != null) {
			// Uses the per-extractor features, not the filtered list, and keys each by the hash of
			// its adapted name, the name it is written with; extractors absent from the mapping
			// are skipped.
			features.getExtractorFeatures().forEach((extractor, extractorFeatures) -> {
				String extractorId = featureExtractorHashMapping.get(extractor);
				if (extractorId != null) {
					extractorFeatures.forEach(feature -> autoMlFeatureMapper.put(
							FeatureExtractorHashUtils.generateHash(adapt(feature).getName()), extractorId));
				}
			});
		}
		// Adaptation comes last, so filtering above sees the original names.
		return allFeatures.stream().map(this::adapt).collect(Collectors.toList());
	}

	private Feature adapt(Feature feature) {
		// Round-trips through the Cleartk form because the adapter works on that type.
		return featureAdapter != null
				? FeatureConverter.convertCleartkToSdkFeature(featureAdapter.adapt(FeatureConverter.convertSdkFeatureToCleartk(feature)))
				: feature;
	}

	/**
	 * Example: chunk 1 covers a and b with data value X, chunk 2 covers b with no data value; the
	 * result is a to X and b to X.
	 */
	private Map<F, String> collectDataValues(Document document, List<C> chunks) {
		// Collectors.toMap throws on a duplicate key or a null value: the first chunk wins, and a
		// chunk without a data value gives the element's text.
		return chunks.stream()
				.flatMap(chunk -> document.findCovered(focusClass, chunk).stream()
						.map(id -> new AbstractMap.SimpleEntry<F, String>(id,
								chunk instanceof AutoMLChunk && ((AutoMLChunk) chunk).getDataValue() != null
										? ((AutoMLChunk) chunk).getDataValue()
										: id.getText())))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
	}

	/**
	 * Pairs outcomes with tokens by position: tokens [t1,t2,t3] and outcomes [B,I,O] give t1 to B,
	 * t2 to I, t3 to O. Fewer outcomes leave the last tokens unlabeled; more outcomes than tokens
	 * throw IndexOutOfBoundsException.
	 */
	private Map<F, String> createOutcomes(Document document, List<F> originalTokens, List<C> chunks) {
		Map<F, String> idToVal = new LinkedHashMap<>();
		List<String> outcomes = chunking.createOutcomes(document, originalTokens, chunks);
		for (int i = 0; i < outcomes.size(); i++) {
			String outcome = outcomes.get(i);
			F fe = originalTokens.get(i);
			idToVal.put(fe, outcome);
		}
		return idToVal;
	}


	/**
	 * Every setter writes into one shared instance, and build returns that same instance each
	 * time, so setter calls after build change the creator already returned.
	 */
	public static class Builder<S extends Element, F extends Element, C extends Chunk> {
		private AutoMLDefaultFeatureInstanceCreator<S, F, C> outcomeCreator =
				new AutoMLDefaultFeatureInstanceCreator<>();

		public Builder<S, F, C> searchClass(Class<S> searchClass) {
			outcomeCreator.searchClass = searchClass;
			return this;
		}

		public Builder<S, F, C> focusClass(Class<F> focusClass) {
			outcomeCreator.focusClass = focusClass;
			return this;
		}

		public Builder<S, F, C> scoredAnnotationClass(Class<C> scoredElementClass) {
			outcomeCreator.scoredElementClass = scoredElementClass;
			return this;
		}

		public Builder<S, F, C> chunking(AutoMLChunking<String, F, C> chunking) {
			outcomeCreator.chunking = chunking;
			return this;
		}

		public Builder<S, F, C> extractorExecutor(AutoMLFeatureExtractionExecutor executor) {
			outcomeCreator.featureExtractionExecutor = executor;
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

		public Builder<S, F, C> windowSizeAroundGoldAndNer(int windowSizeAroundGoldAndNer) {
			outcomeCreator.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
			return this;
		}

		public Builder<S, F, C> nerCandidates(Collection<String> nerCandidates) {
			// Copies the input; null or empty gives an empty set.
			outcomeCreator.nerCandidates = CollectionUtils.isNotEmpty(nerCandidates)
					? new HashSet<>(nerCandidates)
					: Collections.emptySet();
			return this;
		}

		public Builder<S, F, C> removeDupValueTokens(boolean removeDupValueTokens) {
			outcomeCreator.removeDupValueTokens = removeDupValueTokens;
			return this;
		}

		public Builder<S, F, C> dataWriter(DataWriter<String> dataWriter) {
			outcomeCreator.dataWriter = dataWriter;
			return this;
		}

		public Builder<S, F, C> filteredFeatures(Set<Long> filteredFeatures) {
			outcomeCreator.filteredFeatures = filteredFeatures;
			return this;
		}

		/**
		 * Stored as given; null or empty makes create fall back to the flag-built filters.
		 */
		public Builder<S, F, C> elementFilters(List<ElementFilter<S, F>> elementFilters) {
			outcomeCreator.elementFilters = elementFilters;
			return this;
		}

		/**
		 * Makes every written feature continuous; null writes the features as extracted.
		 */
		public Builder<S, F, C> featureAdapter(ContinuousFeatureAdapter featureAdapter) {
			outcomeCreator.featureAdapter = featureAdapter;
			return this;
		}

		/**
		 * Receives the name hash and extractor id of every written feature, the id taken from
		 * featureExtractorHashMapping.
		 */
		public Builder<S, F, C> autoMlFeatureMapper(AutoMlFeatureMapper autoMlFeatureMapper) {
			outcomeCreator.autoMlFeatureMapper = autoMlFeatureMapper;
			return this;
		}

		public Builder<S, F, C> featureExtractorHashMapping(Map<FeatureExtractor<?>, String> featureExtractorHashMapping) {
			// Null is ignored, leaving the current mapping in place.
			if (featureExtractorHashMapping != null) {
				outcomeCreator.featureExtractorHashMapping = featureExtractorHashMapping;
			}
			return this;
		}

		/**
		 * Nothing is checked here; a missing class, chunking, executor or writer shows up only
		 * when create runs.
		 */
		public AutoMLDefaultFeatureInstanceCreator<S, F, C> build() {
			return outcomeCreator;
		}
	}

}
