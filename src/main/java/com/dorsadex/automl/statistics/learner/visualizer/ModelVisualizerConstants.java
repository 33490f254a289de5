/*
 * Shared chart labels, series key, image format and pixel size used when charts are rendered;
 * IMG_FILE_FORMAT is the format name passed to ImageIO, and the width and height are in pixels.
 */
package com.dorsadex.automl.statistics.learner.visualizer;

public class ModelVisualizerConstants {
    public static final String X_AXIS_LABEL = "Score";
    public static final String Y_AXIS_LABEL = "Accuracy";
    public static final String SCORE_ACCURACY_SERIES_KEY = "score-accuracy";
    public static final String IMG_FILE_FORMAT = "png";
    public static final String ISOTONIC_REGRESSION_TITLE = "Isotonic regression";
    public static final String SPLINE_TITLE = "Spline interpolation";
    public static final int IMG_WIDTH = 600;
    public static final int IMG_HEIGHT = 400;

    private ModelVisualizerConstants() {
    }

}
