/*
 * Fixed file names for the artifacts a model directory holds: LIBLINEAR and Vowpal Wabbit training
 * and model files, serialized encoders, the outcome lookup table, and JSON feature and outcome
 * statistics.
 */
package com.dorsadex.automl.model.constants;

public final class ModelConstants {
    public static final String LIBLINEAR_TRAINING_FILE_NAME = "training-data.liblinear";
    public static final String LIBLINEAR_MODEL_FILE_NAME = "model.liblinear";

    public static final String VOWPAL_WABBIT_TRAINING_FILE_NAME = "training-data.vw";
    public static final String VOWPAL_WABBIT_MODEL_FILE_NAME = "model.bin";

    public static final String ENCODERS_FILE_NAME = "encoders.ser";
    public static final String OUTCOME_LOOKUP_FILE_NAME = "outcome-lookup.txt";
    public static final String FEATURE_STATISTICS_FILE_NAME = "feature-statistics.json";
    public static final String OUTCOME_STATISTICS_FILE_NAME = "outcome-statistics.json";

    /**
     * The private constructor blocks instantiation, so the class only carries constants.
     */
    private ModelConstants() {
    }
}
