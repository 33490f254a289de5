/*
 * Picks the ClassifiedDocument with the largest score in the CAS and stores on it the accuracy the
 * interpolation model predicts for that score. The model is read lazily from the file
 * score-accuracy-model inside modelDir. It is kept in the field for later documents handled by the
 * same annotator instance. Builder sets modelDir when the pipeline is assembled.
 */
package com.dorsadex.nlp.uima.annotator.accuracy;

import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Comparator;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets an estimated accuracy on the highest-scored ClassifiedDocument of the CAS, as
 * MapScoreToEstimatedAccuracyClassificationProcessor does on a document: the score is passed
 * through the "score-accuracy-model" read from modelDir on first use.
 */
public class MapScoreToEstimatedAccuracyClassificationAnnotator extends JCasAnnotator_ImplBase {

	private static final Logger logger = LoggerFactory.getLogger(MapScoreToEstimatedAccuracyClassificationAnnotator.class);

	/**
	 * The parameter name is private, so Builder.modelDir is how callers outside this class set it.
	 */
	private static final String PARAM_MODEL_DIR = "modelDir";

	@ConfigurationParameter(name = PARAM_MODEL_DIR, description = "Folder with the trained score accuracy model")
	private String modelDir;

	private ScoreAccuracyPerFieldInterpolationModel model;

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		ClassifiedDocument category = JCasUtil.select(jCas, ClassifiedDocument.class).stream()
				.max(Comparator.comparingDouble(ClassifiedDocument::getScore))
				.orElse(null);
		// A CAS without any ClassifiedDocument is left untouched, and the model is not loaded for
		// it.
		if (category == null) {
			return;
		}
		try {
			// Loaded once; a failed load caches nothing, so the next document tries again.
			if (model == null) {
				model = new CommonModelSerializer().readFromFile(
						Paths.get(modelDir).resolve("score-accuracy-model").toString(),
						ScoreAccuracyPerFieldInterpolationModel.class);
			}
			// predict receives the raw score of the chosen document, and its result is stored
			// unchanged.
			double accuracy = model.predict(category.getScore());
			logger.debug("Accuracy has been estimated. Model score: {}, Estimated accuracy: {}", category.getScore(), accuracy);
			category.setEstimatedAccuracy(accuracy);
		} catch (IOException e) {
			// When the model cannot be read, the chosen document keeps whatever estimated accuracy
			// it already had, and processing goes on with the next CAS.
			logger.warn("Cannot find {}, estimatedAccuracy will be set to 0.0", modelDir + "/score-accuracy-model");
		}
	}

	/**
	 * Collects the parameters for this annotator's description; modelDir is its only setting.
	 */
	public static class Builder extends DescriptionBuilder<MapScoreToEstimatedAccuracyClassificationAnnotator> {

		public Builder() {
			super(MapScoreToEstimatedAccuracyClassificationAnnotator.class);
		}

		public Builder modelDir(String modelDir) {
			addParam(PARAM_MODEL_DIR, modelDir);
			return this;
		}
	}
}
