package com.dorsadex.automl.statistics.exception;

/**
 * Exception, that is thrown during model visualization
 */
public class ModelVisualizationException extends RuntimeException {

    public enum Message {
        /**
         * x and y values for data point should have same dimension to be interpolated
         */
        POINTS_DIMENSION_MISMATCH(0, "Number of points for x axis and y axis does not match");

        private String text;

        /**
         * The code argument is not stored; only the text survives.
         */
        Message(final int code, final String text) {
            this.text = text;
        }

        public final String getText() {
            return text;
        }
    }

    /**
     * Constructs exception with custom context
     * @param message message to be built into exception description
     */
    public ModelVisualizationException(final String message) {
        super(message);
    }

    /**
     * Constructs exception linked to another exception, that caused this exception to be thrown
     * @param t throwable instance, that caused this exception to be thrown
     */
    public ModelVisualizationException(final Throwable t) {
        // The detail message is taken from the cause's toString(), so a null cause leaves it null.
        super(t);
    }

}
