/*
 * Contract for models that render themselves to an image at a given path.
 */
package com.dorsadex.ml.statistics.learner.model;

public interface VisualizableModel {

    void visualize(String outputImgPath);
}
