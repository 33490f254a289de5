/*
 * Unchecked exception built from a message or a cause; the nested Message enum holds its one fixed
 * text, read through getText.
 */
package com.dorsadex.ml.statistics.exception;

public class ModelVisualizationException extends RuntimeException {

    public ModelVisualizationException(String message) {
        super(message);
    }

    public ModelVisualizationException(Throwable cause) {
        super(cause);
    }

    public enum Message {
        /**
         * Raised when the x and y point counts differ.
         */
        POINTS_DIMENSION_MISMATCH("Number of points for x axis and y axis does not match");

        String text;

        Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
