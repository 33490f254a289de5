/*
 * Common base for the models that joins training and prediction with visualization. It holds the
 * visualizer that subclasses draw through; this defaults to a CommonModelVisualizer and can be
 * replaced by the setter.
 */
package com.dorsadex.automl.statistics.learner.model.impl;

import com.dorsadex.automl.statistics.learner.model.Model;
import com.dorsadex.automl.statistics.learner.model.VisualizableModel;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.automl.statistics.learner.visualizer.impl.CommonModelVisualizer;

/**
 * Abstract class for all models
 */
public abstract class BaseModel<T, P, R> implements Model<T, P, R>, VisualizableModel {

    /**
     * Default visualizer to use for model visualization.
     */
    protected transient ModelVisualizer modelVisualizer = new CommonModelVisualizer();

    /**
     * Subclasses may override this; the interpolation wrapper forwards the visualizer to its inner
     * model instead of keeping it.
     */
    public void setModelVisualizer(ModelVisualizer modelVisualizer) {
        this.modelVisualizer = modelVisualizer;
    }

}
