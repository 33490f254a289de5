/*
 * Unchecked exception carrying a plain message; the nested Message enum supplies its one fixed
 * text, read through getText.
 */
package com.dorsadex.ml.statistics.exception;

public class ModelNotTrainedException extends RuntimeException {

    public ModelNotTrainedException (String message) {
        super(message);
    }

    public enum Message {

        MODEL_IS_NOT_TRAINED("Model should be trained before making predictions");

        String text;

        Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
