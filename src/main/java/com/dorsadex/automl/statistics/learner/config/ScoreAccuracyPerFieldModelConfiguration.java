package com.dorsadex.automl.statistics.learner.config;

import com.dorsadex.automl.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.automl.statistics.learner.metrics.impl.ScoreAccuracyModelMetricsCalculator;
import com.dorsadex.automl.statistics.learner.model.impl.BaseModel;
import com.dorsadex.automl.statistics.learner.model.impl.IsotonicRegression;
import com.dorsadex.automl.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.automl.statistics.learner.normalizer.NormalizeFunction;
import com.dorsadex.automl.statistics.learner.normalizer.Normalizer;
import com.dorsadex.automl.statistics.learner.normalizer.impl.DoNothingNormalizer;
import com.dorsadex.automl.statistics.learner.process.DataPreProcessor;
import com.dorsadex.automl.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.automl.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.automl.statistics.learner.visualizer.impl.CommonModelVisualizer;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.LinkedList;
import java.util.List;

/**
 * Score - accuracy per field type model configuration
 */
public class ScoreAccuracyPerFieldModelConfiguration extends AbstractModelConfiguration<List<ScoreAccuracyPoint>, Double, Double> {

    /**
     * Builds model configuration
     */
    private ScoreAccuracyPerFieldModelConfiguration(Builder builder) {
        // The base model is always a new ScoreAccuracyPerFieldInterpolationModel; the builder
        // offers no way to choose it, nor the metrics calculator. The builder's pre-processor list
        // is passed by reference, so adding to the builder after build() also changes this
        // configuration.
        super(builder.trainingModel, new ScoreAccuracyPerFieldInterpolationModel(), builder.modelVisualizer, builder.normalizer,
            builder.modelSerializer, builder.preProcessors);
    }

    /**
     * Returns per-field Score - Accuracy base model
     *
     * @return {@link ScoreAccuracyPerFieldInterpolationModel} instance
     */
    @Override
    public ScoreAccuracyPerFieldInterpolationModel getBaseModel() {
        // Builds a new instance on every call and never reads the stored field, so a base model
        // set by setBaseModel is ignored.
        return new ScoreAccuracyPerFieldInterpolationModel();
    }

    /**
     * Returns model, that should be used in model training process
     *
     * @return model to train
     */
    @Override
    public BaseModel<List<ScoreAccuracyPoint>, Double, Double> getTrainingModel() {
        // Falls back to a new IsotonicRegression when unset. The default is not stored, so each
        // call returns a different instance.
        return trainingModel == null ? new IsotonicRegression() : trainingModel;
    }

    /**
     * Returns data normalizer to be used in training process
     *
     * @return data normalizer to be used in training process
     */
    @Override
    public Normalizer getNormalizer() {
        // The default keeps data unchanged. As with the other fallbacks, each call gives a fresh
        // instance and the field stays null.
        return normalizer == null ? new DoNothingNormalizer() : normalizer;
    }

    /**
     * Returns model serializer to be used in training process
     *
     * @return model serializer to be used in training process
     */
    @Override
    public ModelSerializer getModelSerializer() {
        // A fresh CommonModelSerializer per call while the field is null.
        return modelSerializer == null ? new CommonModelSerializer() : modelSerializer;
    }

    /**
     * Returns model visualizer to be used in training process
     *
     * @return model visualizer to be used in training process
     */
    @Override
    public ModelVisualizer getModelVisualizer() {
        // Same fallback rule: a new CommonModelVisualizer on each call while unset.
        return modelVisualizer == null ? new CommonModelVisualizer() : modelVisualizer;
    }

    /**
     * Returns model metrics calculator to be used in training process
     *
     * @return model metrics calculator to be used in training process
     */
    @Override
    public ModelMetricsCalculator<List<ScoreAccuracyPoint>, Double, Double> getModelMetricsCalculator() {
        // Only setModelMetricsCalculator can set this field; otherwise a new
        // ScoreAccuracyModelMetricsCalculator is returned on each call.
        return modelMetricsCalculator == null ? new ScoreAccuracyModelMetricsCalculator() : modelMetricsCalculator;
    }

    /**
     * All fields are optional; unset ones fall back to the defaults in the getters. One builder
     * can build several configurations, which then share one pre-processor list.
     */
    public static class Builder {

        private BaseModel<List<ScoreAccuracyPoint>, Double, Double> trainingModel;
        private ModelVisualizer modelVisualizer;
        private Normalizer normalizer;
        private ModelSerializer modelSerializer;
        private List<DataPreProcessor> preProcessors = new LinkedList<>();

        /**
         * Sets model, that will be used in model training
         *
         * @param trainingModel model for model training
         * @return current {@code Builder} instance
         */
        public Builder trainingModel(final BaseModel<List<ScoreAccuracyPoint>, Double, Double> trainingModel) {
            this.trainingModel = trainingModel;
            return this;
        }

        /**
         * Sets model visualizer, configure model data visualization
         *
         * @param modelVisualizer model visualizer to be used
         * @return current {@code Builder} instance
         */
        public Builder modelVisualizer(final ModelVisualizer modelVisualizer) {
            this.modelVisualizer = modelVisualizer;
            return this;
        }

        /**
         * Sets data normalizer to be used in model training
         *
         * @param normalizer data normalizer to be used in model training
         * @return current {@code Builder} instance
         */
        public Builder normalizer(final Normalizer normalizer) {
            this.normalizer = normalizer;
            return this;
        }

        /**
         * Sets data normalizer related to specified type of function
         *
         * @param functionType type of function, which should be used to build data normalizer
         * @return current {@code Builder} instance
         */
        public Builder normalizer(final NormalizeFunction functionType) {
            // Resolves the normalizer immediately; a null function type throws
            // NullPointerException.
            this.normalizer = functionType.getNormalizer();
            return this;
        }

        /**
         * Sets model serializer to configure model serialization
         *
         * @param modelSerializer model serializer
         * @return current {@code Builder} instance
         */
        public Builder modelSerializer(final ModelSerializer modelSerializer) {
            this.modelSerializer = modelSerializer;
            return this;
        }

        /**
         * Sets model pre-processors
         *
         * @param preProcessors list of pre-processors, that should be executed on input data
         * @return current {@code Builder} instance
         */
        public Builder preProcessors(final List<DataPreProcessor> preProcessors) {
            // Replaces the list with a copy. Pre-processors added before are discarded, and a null
            // argument throws NullPointerException.
            this.preProcessors = new LinkedList<>(preProcessors);
            return this;
        }

        /**
         * Adds pre-processor that should be executed on training data, before model training
         *
         * @param preProcessor pre-processor to be added
         * @return current {@code Builder} instance
         */
        public Builder addPreProcessor(final DataPreProcessor preProcessor) {
            this.preProcessors.add(preProcessor);
            return this;
        }

        public ScoreAccuracyPerFieldModelConfiguration build() {
            return new ScoreAccuracyPerFieldModelConfiguration(this);
        }

    }

}
