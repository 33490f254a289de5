/*
 * Sets an estimated accuracy on every extraction tag annotation in a CAS by feeding the
 * annotation's score to a per-field interpolation model. process walks each
 * BaseExtractionTagAnnotation, resolves its field name, and asks estimateAccuracy for a value. It
 * stores that value both on the annotation and as an "estimated-accuracy" tag attribute. Models
 * are read from disk on first use and kept in a soft-valued cache that is shared across documents.
 */
package com.dorsadex.nlp.uima.annotator.accuracy;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapScoreToEstimatedAccuracyIeAnnotator extends JCasAnnotator_ImplBase {

	private static final Logger logger = LoggerFactory.getLogger(MapScoreToEstimatedAccuracyIeAnnotator.class);

	private static final String PARAM_MODEL_DIR = "modelDir";

	@ConfigurationParameter(
			name = PARAM_MODEL_DIR,
			description = "Folder with trained models"
	)
	private String modelDir;

	/**
	 * Keys are field names. Soft values let the JVM reclaim models under memory pressure, and
	 * after that the next lookup reads the file again.
	 */
	private Cache<String, ScoreAccuracyPerFieldInterpolationModel> modelCache;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);

		modelCache = CacheBuilder.newBuilder()
				.softValues()
				.build();
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		Collection<BaseExtractionTagAnnotation> tagAnnotations = JCasUtil.select(jCas, BaseExtractionTagAnnotation.class);
		for (BaseExtractionTagAnnotation annotation : tagAnnotations) {

			// The attribute map is read once here, updated below and written back through
			// insertAttributes, so the new value joins the attributes read at this point.
			Map<String, String> attributes = TagUtils.getAttributes(annotation);
			double score = annotation.getScore();

			String fieldName = annotation.getName();
			// manual answers keep the real field name in the data-code attribute
			if ("meta-manual-answer".equals(fieldName)) {
				fieldName = TagUtils.getAttributes(annotation).get("data-code");
			}

			double accuracy = estimateAccuracy(fieldName, score);

			// The value is stored in two places: the annotation feature set here and the tag
			// attribute written on the next lines.
			annotation.setEstimatedAccuracy(accuracy);

			attributes.put("estimated-accuracy", String.valueOf(accuracy));
			TagUtils.insertAttributes(jCas, annotation, attributes);
		}
	}

	/**
	 * On a cache miss the loader reads modelDir/<fieldName>/score-accuracy-model. For example,
	 * field "total" with score 0.8 loads modelDir/total/score-accuracy-model once and returns
	 * predict(0.8), and later "total" annotations reuse the cached model. A checked exception from
	 * reading the file arrives as ExecutionException and yields 0.0 instead of failing the
	 * document.
	 */
	private double estimateAccuracy(String fieldName, double score) {
		try {
			String key = fieldName;
			double accuracy = modelCache.get(key, () -> {
				return new CommonModelSerializer().readFromFile(
						Paths.get(modelDir).resolve(key).resolve("score-accuracy-model").toString(),
						ScoreAccuracyPerFieldInterpolationModel.class
				);
			}).predict(score);
			logger.debug("Accuracy has been estimated. Model score: {}, Estimated accuracy: {}", score, accuracy);
			return accuracy;
		} catch (ExecutionException e) {
			logger.warn("Cannot find {}, estimatedAccuracy will be set as 0.0", modelDir + fieldName + "/score-accuracy-model");
			return 0.0;
		}
	}


	/**
	 * modelDir has no mandatory=false, so uimaFIT requires it and a description built here should
	 * set it through modelDir.
	 */
	public static class Builder extends DescriptionBuilder<MapScoreToEstimatedAccuracyIeAnnotator> {

		public Builder() {
			super(MapScoreToEstimatedAccuracyIeAnnotator.class);
		}

		public Builder(String key) {
			super(MapScoreToEstimatedAccuracyIeAnnotator.class, key);
		}

		public Builder modelDir(String modelDir) {
			addParam(PARAM_MODEL_DIR, modelDir);
			return this;
		}
	}

	private void resetModelCache() {
		modelCache = CacheBuilder.newBuilder()
				.softValues()
				.build();
	}

	private ScoreAccuracyPerFieldInterpolationModel loadModel(String fieldName) throws ExecutionException {
		return modelCache.get(fieldName, () -> {
			return new CommonModelSerializer().readFromFile(
					Paths.get(modelDir).resolve(fieldName).resolve("score-accuracy-model").toString(),
					ScoreAccuracyPerFieldInterpolationModel.class
			);
		});
	}

}
