/*
 * Does the same per-field score-to-accuracy mapping as the UIMA annotator, but on an SDK Document:
 * each Field is replaced by a copy that carries an "estimated-accuracy" attribute. The model
 * directory comes from the constructor. Models are loaded lazily into a soft-valued cache that is
 * keyed by field name and lives as long as the processor.
 */
package com.dorsadex.nlp.uima.annotator.accuracy;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapScoreToEstimatedAccuracyIeProcessor implements AutoMLProcessor {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private Path modelDir;

	private Cache<String, ScoreAccuracyPerFieldInterpolationModel> modelCache;

	public MapScoreToEstimatedAccuracyIeProcessor(Path modelDir) {
		this.modelDir = modelDir;

		modelCache = CacheBuilder.newBuilder()
				.softValues()
				.build();
	}

	@Override
	public void process(Document document) {
		// The loop iterates over a copy of the found fields because it removes and adds fields,
		// which means the newly added copies are not visited again.
		ArrayList<Field> fields = new ArrayList<>(document.findAll(Field.class));
		for (Field field : fields) {

			double score = field.getScore().doubleValue();

			String fieldName = field.getName();
			// manual answers keep the real field name in the data-code attribute
			if ("meta-manual-answer".equals(fieldName)) {
				fieldName = field.getAttributes().get("data-code");
			}

			double accuracy = estimateAccuracy(fieldName, score);

			// Fields are rebuilt rather than changed in place: the old one is removed, and a
			// descriptor with the same span, score, name, value and attributes is added.
			document.remove(field);
			document.add(buildDescriptor(field, accuracy));
		}
	}

	/**
	 * Same lookup as the annotator: a miss reads modelDir/<fieldName>/score-accuracy-model, and a
	 * checked read failure surfaces as ExecutionException and gives 0.0.
	 */
	private double estimateAccuracy(String fieldName, double score) {
		try {
			String key = fieldName;
			double accuracy = modelCache.get(key, () -> {
				return new CommonModelSerializer().readFromFile(
						modelDir.resolve(key).resolve("score-accuracy-model").toString(),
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

	private static Field.Descriptor buildDescriptor(Field field, double accuracy) {
		Field.Descriptor descriptor = Field.descriptor()
				.setBegin(field.getBegin())
				.setEnd(field.getEnd())
				.setScore(field.getScore())
				.setName(field.getName())
				.setValue(field.getValue());

		Map<String, String> attributes = descriptor.getAttributes();
		// The accuracy is put first, and the original field's attributes are applied after it,
		// each one through setAttribute.
		attributes.put("estimated-accuracy", String.valueOf(accuracy));
		field.getAttributes().forEach(descriptor::setAttribute);
		return descriptor;
	}

	private void resetModelCache() {
		modelCache = CacheBuilder.newBuilder()
				.softValues()
				.build();
	}

	private ScoreAccuracyPerFieldInterpolationModel loadModel(String fieldName) throws ExecutionException {
		return modelCache.get(fieldName, () -> {
			return new CommonModelSerializer().readFromFile(
					modelDir.resolve(fieldName).resolve("score-accuracy-model").toString(),
					ScoreAccuracyPerFieldInterpolationModel.class
			);
		});
	}

}
