package com.dorsadex.automl.statistics.learner.visualizer;

/**
 * Renders paired x/y points as a chart image. The points are paired by array index.
 */
public interface ModelVisualizer {

    /**
     * Visualizes points as a graph and saves it to file
     *
     * @param path      a full path, where an image should be saved
     * @param chartName a chart name
     * @param xAxis     x coordinates of the points to be visualized
     * @param yAxis     y coordinates of the points to be visualized
     */
    void visualize(String path, String chartName, double[] xAxis, double[] yAxis);

}
