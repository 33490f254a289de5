package com.dorsadex.ml.statistics.learner.model.impl;

import com.dorsadex.ml.statistics.learner.model.Model;
import com.dorsadex.ml.statistics.learner.model.VisualizableModel;
import com.dorsadex.ml.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.ml.statistics.learner.visualizer.impl.CommonModelVisualizer;

/**
 * BaseModel is a base for concrete models, describes types of input, predicted and predicted return values
 *
 * @see InterpolationBaseModel if it's the interpolation model
 * @see Model for smaller functionality
 */
public abstract class BaseModel<T, P, PR> implements Model<T, P, PR>, VisualizableModel {

    /**
     * Transient, so the visualizer is not part of saved model state. Every instance starts with
     * CommonModelVisualizer.
     */
    transient protected ModelVisualizer modelVisualizer = new CommonModelVisualizer();

    public void setModelVisualizer(ModelVisualizer modelVisualizer) {
        this.modelVisualizer = modelVisualizer;
    }

}
