/*
 * Builds chunk annotations from token-level annotations in each CAS by running a reflectively
 * created Chunking implementation twice: once over ModelResult annotations and once over
 * GoldOutcome annotations, using each annotation's name as its outcome label. initialize must
 * create both Chunking instances before process runs. process handles model results first, then
 * gold outcomes. After chunking, each model result chunk is filled from the ModelResult
 * annotations it covers. Each gold chunk is filled the same way from its covered GoldOutcome
 * annotations.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.types.GoldChunk;
import com.dorsadex.nlp.uima.types.GoldOutcome;
import com.dorsadex.nlp.uima.types.ModelResult;
import com.dorsadex.nlp.uima.types.ModelResultChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.chunking.Chunking;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Groups model results and gold outcomes into chunks, aggregating their values
 * and, for model result chunks, their average score.
 */

@SuppressWarnings("unchecked")
public class ChunkingAnnotator extends JCasAnnotator_ImplBase {

	/**
	 * The configured class must declare a constructor taking (Class, Class, String), because
	 * initialize looks that exact signature up; the parameter name "chunkingClassOld" must match
	 * the key used in getDescription.
	 */
	@ConfigurationParameter(name = "chunkingClassOld", mandatory = false,
			defaultValue = "org.cleartk.ml.chunking.BiesoChunking")
	private Class<? extends Chunking> chunkingClass;

	/**
	 * Copied onto every model result chunk; gold chunks never receive it.
	 */
	@ConfigurationParameter(name = "foldName", mandatory = false, description = "fold name")
	private String foldName;

	private Chunking<String, ModelResult, ModelResultChunk> modelResultChunking;
	private Chunking<String, GoldOutcome, GoldChunk> goldChunking;

	/**
	 * Parameter keys passed here must stay identical to the names in the ConfigurationParameter
	 * annotations, or uimaFIT will not bind them.
	 */
	public static AnalysisEngineDescription getDescription(Class<? extends Chunking> chunkingClass,
			String foldName) throws ResourceInitializationException {
		return AnalysisEngineFactory.createEngineDescription(
				ChunkingAnnotator.class,
				"chunkingClassOld", chunkingClass,
				"foldName", foldName);
	}

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		try {
			// Both instances come from the same configured class; the "name" argument is passed as
			// the constructor's String parameter, and getDeclaredConstructor fails if that
			// signature is absent.
			modelResultChunking = chunkingClass.getDeclaredConstructor(
					Class.class, Class.class, String.class)
					.newInstance(ModelResult.class, ModelResultChunk.class, "name");
			goldChunking = chunkingClass.getDeclaredConstructor(
					Class.class, Class.class, String.class)
					.newInstance(GoldOutcome.class, GoldChunk.class, "name");
		} catch (Exception e) {
			// Any reflection failure becomes an initialization error, so a misconfigured class
			// stops the engine before any CAS is processed.
			throw new ResourceInitializationException(e);
		}
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		// create model result chunks
		createModelResultChunks(jCas);

		// create gold chunks
		createGoldChunks(jCas);
	}

	private void createModelResultChunks(JCas jCas) throws AnalysisEngineProcessException {
		// Copied into a List because createChunks takes one; the order is the CAS index order of
		// ModelResult annotations.
		final List<ModelResult> modelResults = new ArrayList<>(
				JCasUtil.select(jCas, ModelResult.class));
		// Position i of this list is the outcome for modelResults position i, so the two lists
		// must keep the same length and order.
		final List<String> names = modelResults.stream().map(ModelResult::getName)
				.collect(Collectors.toList());
		final List<ModelResultChunk> chunkList = modelResultChunking
				.createChunks(jCas, modelResults, names);
		// Populate the score and aggregated values
		chunkList.forEach(chunk -> {
			final List<ModelResult> coveredModelResults = JCasUtil
					.selectCovered(ModelResult.class, chunk);
			// Mean of the covered results' scores, for example 0.8 and 0.6 give 0.7; a chunk
			// covering no ModelResult gets 0.
			chunk.setScore(coveredModelResults.stream()
					.mapToDouble(ScoredAnnotation::getScore)
					.average()
					.orElse(0));
			// Covered values are joined with single spaces in covered order, so "New" and "York"
			// become "New York".
			chunk.setValue(
					coveredModelResults
							.stream()
							.map(ModelResult::getValue)
							.collect(Collectors.joining(" ")));
			chunk.setFoldName(foldName);
		});
	}

	private void createGoldChunks(JCas jCas) throws AnalysisEngineProcessException {
		final List<GoldOutcome> goldOutcomes = new ArrayList<>(
				JCasUtil.select(jCas, GoldOutcome.class));
		final List<String> names = goldOutcomes.stream()
				.map(GoldOutcome::getName)
				.collect(Collectors.toList());
		// Same parallel-list rule as for model results: names position i labels goldOutcomes
		// position i.
		final List<GoldChunk> chunkList = goldChunking.createChunks(jCas,
				goldOutcomes, names);
		// Populate the aggregated values
		chunkList.forEach(chunk -> {
			final List<GoldOutcome> coveredModelResults =
					JCasUtil.selectCovered(GoldOutcome.class, chunk);
			// Gold chunks get only the joined value; no score or fold name is set on them.
			chunk.setValue(
					coveredModelResults
							.stream()
							.map(GoldOutcome::getValue)
							.collect(Collectors.joining(" ")));
		});
	}
}
