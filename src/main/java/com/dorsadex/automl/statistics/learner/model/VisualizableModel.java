package com.dorsadex.automl.statistics.learner.model;

/**
 * Interface for model that has visualization method implemented.
 */
public interface VisualizableModel {

    /**
     * Visualize this mdoel.
     *
     * @param title the title of the graph.
     */
    void visualize(String title);

}
