package com.dorsadex.automl.statistics.exception;

/**
 * Unchecked, so misconfiguration surfaces at the call without any throws clause.
 */
public class ModelConfigurationException extends RuntimeException {

    public enum Message {
        /**
         * Message for exception when no training model is provided
         */
        NO_TRAINING_MODEL_PROVIDED("Training model must not be null to train model"),
        /**
         * Message for exception that input data would not be empty or null
         */
        NO_INPUT_DATA_PROVIDED("Input data must not be null or empty to train model"),
        /**
         * Message for exception as path to .csv file would not be null
         */
        NO_PATH_TO_CSV_PROVIDED("Path to per-field .csv must not be null"),
        /**
         * Message for exception when normalized function is not provided
         */
        NO_NORMALIZER_PROVIDED("Normalize function must not be null to train model");

        private String text;

        Message(String text) {
            this.text = text;
        }

        public final String getText() {
            return text;
        }

    }

    /**
     * Takes plain text only, so a Message constant is passed through getText(); the enum itself is
     * never stored.
     */
    public ModelConfigurationException(final String message) {
        super(message);
    }

}
