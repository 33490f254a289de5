/*
 * Holds the pluggable parts of a model pipeline in protected fields: a training model, an
 * interpolation model, a metrics calculator, a visualizer, a normalizer, a serializer and an
 * ordered list of preprocessors. The type parameters T, P and PR are passed to the model and
 * metrics types so those parts agree on them. Parts come from the constructor or setters and are
 * read back through getters, which subclasses may override to supply defaults.
 */
package com.dorsadex.ml.statistics.learner.config;

import com.dorsadex.ml.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.ml.statistics.learner.model.impl.BaseModel;
import com.dorsadex.ml.statistics.learner.model.impl.InterpolationBaseModel;
import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;
import com.dorsadex.ml.statistics.learner.process.DataPreProcessor;
import com.dorsadex.ml.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.ml.statistics.learner.visualizer.ModelVisualizer;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractModelConfiguration<T, P, PR> {

    protected BaseModel<T, P, PR> trainingModel;
    protected InterpolationBaseModel<T, P, PR> baseModel;
    protected ModelMetricsCalculator<T, P, PR> modelMetricsCalculator;
    protected ModelVisualizer modelVisualizer;
    protected Normalizer normalizer;
    protected ModelSerializer modelSerializer;
    /**
     * Starts as an empty list so addPreProcessor works on a no-argument instance; LinkedList keeps
     * insertion order.
     */
    protected List<DataPreProcessor> preProcessors = new LinkedList<>();

    public AbstractModelConfiguration() {
    }

    /**
     * Takes no metrics calculator, so it stays null until setModelMetricsCalculator is called. The
     * list is stored as given, not copied: later changes by the caller show up here, and a null
     * list makes addPreProcessor throw NullPointerException.
     */
    public AbstractModelConfiguration(BaseModel<T, P, PR> trainingModel,
                                      InterpolationBaseModel<T, P, PR> baseModel,
                                      ModelVisualizer modelVisualizer,
                                      Normalizer normalizer,
                                      ModelSerializer modelSerializer,
                                      List<DataPreProcessor> preProcessors) {
        this.trainingModel = trainingModel;
        this.baseModel = baseModel;
        this.modelVisualizer = modelVisualizer;
        this.normalizer = normalizer;
        this.modelSerializer = modelSerializer;
        this.preProcessors = preProcessors;
    }

    public void setTrainingModel(BaseModel<T, P, PR> trainingModel) {
        this.trainingModel = trainingModel;
    }

    public void setNormalizer(Normalizer normalizer) {
        this.normalizer = normalizer;
    }

    public void setModelSerializer(ModelSerializer modelSerializer) {
        this.modelSerializer = modelSerializer;
    }

    public void setModelVisualizer(ModelVisualizer modelVisualizer) {
        this.modelVisualizer = modelVisualizer;
    }

    public void setBaseModel(InterpolationBaseModel<T, P, PR> baseModel) {
        this.baseModel = baseModel;
    }

    public void setPreProcessors(List<DataPreProcessor> preProcessors) {
        // Copies the argument so later changes to the caller's list do not affect this
        // configuration; a null argument throws NullPointerException.
        this.preProcessors = new LinkedList<>(preProcessors);
    }

    public void setModelMetricsCalculator(ModelMetricsCalculator<T, P, PR> modelMetricsCalculator) {
        this.modelMetricsCalculator = modelMetricsCalculator;
    }

    public void addPreProcessor(DataPreProcessor preProcessor) {
        this.preProcessors.add(preProcessor);
    }

    /**
     * Returns the stored list itself, so callers can change the preprocessors through it.
     */
    public List<DataPreProcessor> getPreProcessors() {
        return preProcessors;
    }

    public InterpolationBaseModel<T, P, PR> getBaseModel() {
        return baseModel;
    }

    public BaseModel<T, P, PR> getTrainingModel() {
        return trainingModel;
    }

    public Normalizer getNormalizer() {
        return normalizer;
    }

    public ModelSerializer getModelSerializer() {
        return modelSerializer;
    }

    public ModelVisualizer getModelVisualizer() {
        return modelVisualizer;
    }

    public ModelMetricsCalculator<T, P, PR> getModelMetricsCalculator() {
        return modelMetricsCalculator;
    }
}
