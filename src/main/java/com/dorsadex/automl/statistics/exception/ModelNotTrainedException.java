package com.dorsadex.automl.statistics.exception;

/**
 * Exception thrown when interpolation models is trying to make predications on data before model training
 */
public class ModelNotTrainedException extends RuntimeException {

    public enum Message {
        /**
         * Prediction can not be provided before the model training
         */
        MODEL_IS_NOT_TRAINED(0,"Model should be trained before making predictions");

        private String text;

        /**
         * The code argument is dropped; only the text is kept and reachable through getText().
         */
        Message(final int code, final String text) {
            this.text = text;
        }

        public final String getText() {
            return text;
        }

    }

    /**
     * Constructs exception
     * @param message message to be built into exception description
     */
    public ModelNotTrainedException(final String message) {
        // Unchecked, like the other model exceptions here.
        super(message);
    }

}
