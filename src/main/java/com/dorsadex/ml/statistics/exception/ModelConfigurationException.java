/*
 * Unchecked exception carrying a plain message string; the nested Message enum holds fixed texts
 * that callers read through getText and pass to the constructor.
 */
package com.dorsadex.ml.statistics.exception;

public class ModelConfigurationException extends RuntimeException {

    public ModelConfigurationException(String message) {
        super(message);
    }

    public enum Message {
        /**
         * Each text names a required input that is missing; the constructor takes any String, so
         * pairing an exception with a constant is up to the caller.
         */
        NO_TRAINING_MODEL_PROVIDED("Training model must not be null to train model"),
        NO_INPUT_DATA_PROVIDED("Input data must not be null or empty to train model"),
        NO_PATH_TO_CSV_PROVIDED("Path to per-field .csv must not be null"),
        NO_NORMALIZER_PROVIDED("Normalize function must not be null to train model");

        private String text;

        Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
