package com.dorsadex.automl.statistics.learner.config;

import com.dorsadex.automl.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.automl.statistics.learner.model.impl.BaseModel;
import com.dorsadex.automl.statistics.learner.model.impl.InterpolationBaseModel;
import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;
import com.dorsadex.automl.statistics.learner.process.DataPreProcessor;
import com.dorsadex.automl.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizer;

import java.util.LinkedList;
import java.util.List;

/**
 * @param <T> type of data point, used to train model
 * @param <P> type of the point for linked data point, for which metrics should be calculated (precision, recall etc.)
 * @param <R> type of the point for results of metrics calculation
 */
public abstract class AbstractModelConfiguration<T, P, R> {

    /**
     * Model to be trained on data
     */
    protected BaseModel<T, P, R> trainingModel;
    /**
     * Base model, used to obtain predictions
     */
    protected InterpolationBaseModel<T, P, R> baseModel;
    /**
     * Metrics, that should be calculated, for results, predicted by model
     */
    protected ModelMetricsCalculator<T, P, R> modelMetricsCalculator;
    /**
     * Model visualizer, used to configure how training data and predictions should be visualized
     */
    protected ModelVisualizer modelVisualizer;
    /**
     * Data normalizer used to normalize training data
     */
    protected Normalizer normalizer;
    /**
     * Serializer, that will be used to save model
     */
    protected ModelSerializer modelSerializer;
    /**
     * List of pre-processors, that should be executed on data, before model training
     */
    protected List<DataPreProcessor> preProcessors = new LinkedList<>();

    /**
     * Constructs model configuration instance
     */
    public AbstractModelConfiguration() {
    }

    /**
     * Constructs model configuration instance
     * @param trainingModel model to be trained
     * @param baseModel base model for prediction calculation
     * @param modelVisualizer model visualizer
     * @param normalizer data normalizer
     * @param modelSerializer model serializer
     * @param preProcessors model pre-processors
     */
    public AbstractModelConfiguration(final BaseModel<T, P, R> trainingModel, final InterpolationBaseModel<T, P, R> baseModel,
                                      final ModelVisualizer modelVisualizer, final Normalizer normalizer,
                                      final ModelSerializer modelSerializer, final List<DataPreProcessor> preProcessors) {
        // Values are stored as passed, nulls included. The preProcessors list is kept by
        // reference, so later changes by the caller show here, unlike setPreProcessors, which
        // copies.
        this.trainingModel = trainingModel;
        this.baseModel = baseModel;
        this.modelVisualizer = modelVisualizer;
        this.normalizer = normalizer;
        this.modelSerializer = modelSerializer;
        // The list must not be null, since addPreProcessor appends to it directly.
        this.preProcessors = preProcessors;
    }

    /**
     * Sets model to be trained
     * @param model model to be trained
     */
    public void setTrainingModel(final BaseModel<T, P, R> model) {
        // Accepts null; no validation happens here.
        this.trainingModel = model;
    }

    /**
     * Sets data normalizer
     * @param normalizer data normalizer
     */
    public void setNormalizer(final Normalizer normalizer) {
        this.normalizer = normalizer;
    }

    /**
     * Sets model serializer
     * @param modelSerializer serializer to be used
     */
    public void setModelSerializer(final ModelSerializer modelSerializer) {
        this.modelSerializer = modelSerializer;
    }

    /**
     * Sets model visualizer to be used
     * @param modelVisualizer model visualizer
     */
    public void setModelVisualizer(final ModelVisualizer modelVisualizer) {
        this.modelVisualizer = modelVisualizer;
    }

    /**
     * Sets base model to be used to calculate predictions
     * @param baseModel base model to be used
     */
    public void setBaseModel(final InterpolationBaseModel<T, P, R> baseModel) {
        // In ScoreAccuracyPerFieldModelConfiguration the value set here is never returned, since
        // getBaseModel is overridden there.
        this.baseModel = baseModel;
    }

    /**
     * Sets collection of pre-processors
     * @param preProcessors pre-processors, that should be executed on data
     */
    public void setPreProcessors(final List<DataPreProcessor> preProcessors) {
        // Copies the argument, so later changes to the caller's list have no effect; a null
        // argument throws NullPointerException from the LinkedList constructor.
        this.preProcessors = new LinkedList<>(preProcessors);
    }

    /**
     * Sets model metrics calculator instance
     * @param metricsCalculator metrics calculator to be used
     */
    public void setModelMetricsCalculator(final ModelMetricsCalculator<T, P, R> metricsCalculator) {
        // Not set by the six-argument constructor, so it stays null until this setter is called.
        this.modelMetricsCalculator = metricsCalculator;
    }

    /**
     * Adds pre-processor to list of pre-processors
     * @param preProcessor pre-processor, which should be added to list of pre-processors
     */
    public void addPreProcessor(final DataPreProcessor preProcessor) {
        // Appends at the end; the same pre-processor added twice appears twice.
        this.preProcessors.add(preProcessor);
    }

    /**
     * Returns list of pre-processors to be executed on data before model training
     * @return {@link List} of data pre-processors
     */
    public List<DataPreProcessor> getPreProcessors() {
        // Returns the live list, not a copy: changes by the caller alter this configuration.
        return this.preProcessors;
    }

    /**
     * Returns model, that will be used to calculate predictions
     * @return base model for prediction calculation
     */
    public InterpolationBaseModel<T, P, R> getBaseModel() {
        // Returns the field as is, possibly null; subclasses may supply defaults instead.
        return baseModel;
    }

    /**
     * Returns model, that will be trained on training data
     * @return model to be trained
     */
    public BaseModel<T, P, R> getTrainingModel() {
        // May return null when nothing was set; ScoreAccuracyPerFieldModelConfiguration overrides
        // this and the other getters with defaults.
        return trainingModel;
    }

    /**
     * Retrieves data normalizer, which will be used to normalize training data
     * @return data normalizer to be used
     */
    public Normalizer getNormalizer() {
        return normalizer;
    }

    /**
     * Returns serializer, which will be used to persist model
     * @return serializer, that will be used during model serialization
     */
    public ModelSerializer getModelSerializer() {
        return modelSerializer;
    }

    /**
     * Returns model visualizer, which will be used to configure model's data visualization
     * @return model visualizer instance
     */
    public ModelVisualizer getModelVisualizer() {
        return modelVisualizer;
    }

    /**
     * Retrieves instance of metrics calculator used by model
     * @return model metrics calculator
     */
    public ModelMetricsCalculator<T, P, R> getModelMetricsCalculator() {
        return modelMetricsCalculator;
    }

}
