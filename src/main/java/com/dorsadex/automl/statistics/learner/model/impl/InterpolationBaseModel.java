/*
 * Wraps an inner training model together with a normalizer and the lowest and highest training
 * points. Fitting, visualization and visualizer setup are delegated to that inner model. Saving
 * hands the whole wrapper to the model serializer. Loading reads an instance of the same runtime
 * class and copies its four state fields into this one, so the serializer and visualizer set here
 * stay in place.
 */
package com.dorsadex.automl.statistics.learner.model.impl;

import com.dorsadex.automl.statistics.learner.model.SerializableModel;
import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;
import com.dorsadex.automl.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.IOException;

/**
 * Base abstract class for all interpolation models.
 * Supports training model, normalizer, interpolation function serialization and has a visualization that uses specified model for
 * visualization.
 */
public abstract class InterpolationBaseModel<T, P, R> extends BaseModel<T, P, R> implements SerializableModel {

    /**
     * This is the model that does the actual fit. setModelVisualizer and visualize dereference it
     * without a null check, so it must be set before either is called.
     */
    protected BaseModel<T, P, R> trainingModel;
    /**
     * These are the boundary points recorded by subclass training. They stay null until training
     * runs or a saved model is loaded.
     */
    protected ScoreAccuracyPoint lowestPoint;
    protected ScoreAccuracyPoint highestPoint;
    protected Normalizer normalizer;
    protected transient ModelSerializer modelSerializer = new CommonModelSerializer();

    /**
     * Sets training model
     */
    public void setTrainingModel(BaseModel<T, P, R> trainingModel) {
        this.trainingModel = trainingModel;
    }

    /**
     * @return the model used for training
     */
    protected BaseModel<T, P, R> getTrainingModel() {
        return trainingModel;
    }

    /**
     * @return normalizer used in training
     */
    protected Normalizer getNormalizer() {
        return normalizer;
    }

    /**
     * Sets model serializer
     */
    public void setModelSerializer(ModelSerializer modelSerializer) {
        this.modelSerializer = modelSerializer;
    }

    /**
     * Sets normalizer
     */
    public void setNormalizer(Normalizer normalizer) {
        this.normalizer = normalizer;
    }

    @Override
    public void setModelVisualizer(ModelVisualizer modelVisualizer) {
        // Forwards to the inner model, whose visualize does the drawing. The modelVisualizer field
        // of this wrapper is left unchanged.
        trainingModel.setModelVisualizer(modelVisualizer);
    }

    @Override
    public void saveToFile(String archive) {
        modelSerializer.saveToFile(archive, this);
    }

    @Override
    public void loadFromFile(String archive) throws IOException {
        // Passing getClass() makes the serializer produce the concrete subclass, so the fields
        // copied below match this instance.
        InterpolationBaseModel<T, P, R> loadedModel = modelSerializer.readFromFile(archive, getClass());
        trainingModel = loadedModel.getTrainingModel();
        normalizer = loadedModel.getNormalizer();
        lowestPoint = loadedModel.lowestPoint;
        highestPoint = loadedModel.highestPoint;
    }

    @Override
    public void visualize(String title) {
        trainingModel.visualize(title);
    }
}
