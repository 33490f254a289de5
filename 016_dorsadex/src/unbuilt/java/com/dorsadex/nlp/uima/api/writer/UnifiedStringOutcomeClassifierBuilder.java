/*
 * Builder paired with UnifiedStringOutcomeClassifier. It reports unified.training in the given
 * directory as the training file, which matches UnifiedEncodedDataWriter's default name. It builds
 * classifiers from its encoders, and its trainClassifier only logs the directory.
 */
package com.dorsadex.nlp.uima.api.writer;

import java.io.File;
import java.util.List;

import org.cleartk.ml.jar.EncodingJarClassifierBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedStringOutcomeClassifierBuilder extends EncodingJarClassifierBuilder<UnifiedStringOutcomeClassifier, List<UnifiedFeature>, String, String> {

  private static Logger logger = LoggerFactory.getLogger(UnifiedStringOutcomeClassifierBuilder.class);

	@Override
	public File getTrainingDataFile(File directory) {
		return new File(directory, "unified.training");
	}

	@Override
	public void trainClassifier(File directory, String... trainingArguments) {
		logger.info("@@@@@  trainClassifier. Dir : {}", directory.getAbsolutePath());
	}

	@Override
	protected UnifiedStringOutcomeClassifier newClassifier() {
		return new UnifiedStringOutcomeClassifier(this.featuresEncoder, this.outcomeEncoder);
	}
}
