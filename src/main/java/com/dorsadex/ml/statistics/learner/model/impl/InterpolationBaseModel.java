/*
 * Shared state for models that wrap another BaseModel: a delegate trainingModel, the lowest and
 * highest training points, and a Normalizer, which subclasses use in train and predict. Saving
 * hands the whole object to modelSerializer. Loading reads a fresh instance of the runtime class
 * and copies those four fields into this one, so the serializer and visualizer already set here
 * stay in place. Visualization and visualizer setup both go to the delegate.
 */
package com.dorsadex.ml.statistics.learner.model.impl;

import com.dorsadex.ml.statistics.learner.model.SerializableModel;
import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;
import com.dorsadex.ml.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.ml.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.ml.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.io.IOException;

/**
 * BaseModel extension class for interpolation ML algorithms
 */
public abstract class InterpolationBaseModel<T, P, PR> extends BaseModel<T, P, PR> implements SerializableModel {

    protected BaseModel<T, P, PR> trainingModel;
    protected ScoreAccuracyPoint lowestPoint;
    protected ScoreAccuracyPoint highestPoint;
    protected Normalizer normalizer;

    /**
     * Marked transient, so serializers that honor the modifier leave it out of the saved model.
     */
    transient protected ModelSerializer modelSerializer = new CommonModelSerializer();

    public void setTrainingModel(BaseModel<T, P, PR> interpolator) {
        this.trainingModel = interpolator;
    }

    protected BaseModel<T, P, PR> getTrainingModel() {
        return trainingModel;
    }

    protected Normalizer getNormalizer() {
        return normalizer;
    }

    public void setModelSerializer(ModelSerializer modelSerializer) {
        this.modelSerializer = modelSerializer;
    }

    public void setNormalizer(Normalizer normalizer) {
        this.normalizer = normalizer;
    }

    @Override
    public void setModelVisualizer(ModelVisualizer modelVisualizer) {
        // setTrainingModel must be called first; with a null delegate this throws
        // NullPointerException.
        this.trainingModel.setModelVisualizer(modelVisualizer);
    }

    @Override
    public void saveToFile(String filePath) {
        modelSerializer.saveToFile(filePath, this);
    }

    @Override
    public void loadFromFile(String filePath) throws IOException {
        // The result is a separate object; only its state is copied, so this instance's identity
        // and injected collaborators are kept.
        InterpolationBaseModel baseModel = modelSerializer.readFromFile(filePath, this.getClass());
        this.trainingModel = baseModel.getTrainingModel();
        this.normalizer = baseModel.getNormalizer();
        this.lowestPoint = baseModel.lowestPoint;
        this.highestPoint = baseModel.highestPoint;
    }

    @Override
    public void visualize(String outputImgPath) {
        trainingModel.visualize(outputImgPath);
    }
}
