/*
 * Finds the highest-scoring label of a classification document and stores on it an accuracy
 * estimate that an interpolation model predicts from that score. The model is read from
 * "score-accuracy-model" under the given directory on first use and then kept in the instance. If
 * reading fails with an IOException, a warning is logged and the label is left unchanged. A
 * document with no labels is left as is.
 */
package com.dorsadex.nlp.uima.annotator.accuracy;

import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.document.elements.AutoMLLabel;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapScoreToEstimatedAccuracyClassificationProcessor implements AutoMLProcessor {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private Path modelDir;
	private ScoreAccuracyPerFieldInterpolationModel model;

	public MapScoreToEstimatedAccuracyClassificationProcessor(Path modelDir) {
		this.modelDir = modelDir;
	}

	@Override
	public void process(Document doc) {
		try {
			final ClassificationDocument classificationDocument = (ClassificationDocument) doc;
			// Takes the label with the greatest score; Comparator.comparing needs every label's
			// score to be non-null. The cast to AutoMLLabel gives access to setEstimatedAccuracy.
			AutoMLLabel category = (AutoMLLabel) classificationDocument.findLabels().stream()
					.max(Comparator.comparing(Label::getScore))
					.orElse(null);

			if (category != null) {
				final double modelScore = category.getScore().doubleValue();
				// The first call loads the model from disk; an IOException here skips straight to
				// the catch, so no label is updated.
				final double estimatedAccuracy = getModel().predict(modelScore);
				logger.debug("Accuracy has been estimated. Model score: {}, Estimated accuracy: {}", modelScore, estimatedAccuracy);
				category.setEstimatedAccuracy(estimatedAccuracy);
			}
		} catch (IOException e) {
			logger.warn("Cannot find {}, estimatedAccuracy will be set to 0.0", modelDir + "/score-accuracy-model");
		}
	}

	/**
	 * Loads lazily. A failed load leaves model null, so the next document tries to read the file
	 * again.
	 */
	private ScoreAccuracyPerFieldInterpolationModel getModel() throws IOException {
		if (model == null) {
			model = loadModelFromFile();
		}
		return model;
	}

	private ScoreAccuracyPerFieldInterpolationModel loadModelFromFile() throws IOException {
		// Resolves the file name against modelDir, e.g. dir "/m" gives "/m/score-accuracy-model".
		return new CommonModelSerializer().readFromFile(modelDir.resolve("score-accuracy-model").toString(), ScoreAccuracyPerFieldInterpolationModel.class);
	}
}
