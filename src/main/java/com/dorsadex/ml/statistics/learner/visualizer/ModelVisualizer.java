/*
 * Contract for saving paired x and y points as a titled line chart image, with shared labels,
 * series key, titles and size.
 */
package com.dorsadex.ml.statistics.learner.visualizer;

public interface ModelVisualizer {

    String X_AXIS_LABEL = "Score";
    String Y_AXIS_LABEL = "Accuracy";
    String SCORE_ACCURACY_SERIES_KEY = "score-accuracy";
    String IMG_FILE_FORMAT = "png";
    String ISOTONIC_REGRESSION_TITLE = "Isotonic regression";
    String SPLINE_TITLE = "Spline interpolation";

    /**
     * Image size in pixels.
     */
    int IMG_WIDTH = 600;
    int IMG_HEIGHT = 400;

    /**
     * This method saves visualized model as png to FileSystem.
     */
    void visualize(String outputImgPath, String chartTitle, double[] xArray, double[] yArray);
}
