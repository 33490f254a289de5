/*
 * Holds fixed file names for training data, trained models, serialized encoders and the outcome
 * lookup table, so code writing and reading a model directory agrees on them.
 */
package com.dorsadex.automl.model.constants;

public final class ModelConstants {

	public static final String LIBLINEAR_TRAINING_FILE_NAME = "training-data.liblinear";

	public static final String LIBLINEAR_MODEL_FILE_NAME = "model.liblinear";

	public static final String VOWPAL_WABBIT_TRAINING_FILE_NAME = "training-data.vw";

	public static final String VOWPAL_WABBIT_MODEL_FILE_NAME = "model.vw";
	
	public static final String ENCODERS_FILE_NAME = "encoders.ser";

	/**
	 * StringToIntegerOutcomeEncoder writes this file and OutcomeMappingReader parses it.
	 */
	public static final String OUTCOME_LOOKUP_FILE_NAME = "outcome-lookup.txt";

	private ModelConstants() {
		// prevent instantiation
	}

}
