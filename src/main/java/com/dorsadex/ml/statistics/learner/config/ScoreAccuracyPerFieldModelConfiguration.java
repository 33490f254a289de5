/*
 * Configures a pipeline over lists of ScoreAccuracyPoint with Double types, filling in defaults
 * for unset parts. Each overridden getter returns the stored part when set and otherwise a new
 * default: IsotonicRegression for training, DoNothingNormalizer, and the common serializer, common
 * visualizer and score-accuracy metrics calculator. The base model getter ignores any stored
 * value. Builder collects parts fluently, and build hands them to the private constructor.
 */
package com.dorsadex.ml.statistics.learner.config;

import com.dorsadex.ml.statistics.learner.metrics.ModelMetricsCalculator;
import com.dorsadex.ml.statistics.learner.metrics.impl.ScoreAccuracyModelMetricsCalculator;
import com.dorsadex.ml.statistics.learner.model.impl.BaseModel;
import com.dorsadex.ml.statistics.learner.model.impl.IsotonicRegression;
import com.dorsadex.ml.statistics.learner.model.impl.ScoreAccuracyPerFieldInterpolationModel;
import com.dorsadex.ml.statistics.learner.normalizer.NormalizeFunction;
import com.dorsadex.ml.statistics.learner.normalizer.Normalizer;
import com.dorsadex.ml.statistics.learner.normalizer.impl.DoNothingNormalizer;
import com.dorsadex.ml.statistics.learner.process.DataPreProcessor;
import com.dorsadex.ml.statistics.learner.serializer.ModelSerializer;
import com.dorsadex.ml.statistics.learner.serializer.impl.CommonModelSerializer;
import com.dorsadex.ml.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.ml.statistics.learner.visualizer.impl.CommonModelVisualizer;
import com.dorsadex.vds.statistics.math.pr.model.ScoreAccuracyPoint;

import java.util.LinkedList;
import java.util.List;

public class ScoreAccuracyPerFieldModelConfiguration extends AbstractModelConfiguration<List<ScoreAccuracyPoint>, Double, Double> {

    /**
     * Leaves every part null, so each getter falls back to its default.
     */
    public ScoreAccuracyPerFieldModelConfiguration() {
    }

    private ScoreAccuracyPerFieldModelConfiguration(Builder builder) {
        // Installs a new ScoreAccuracyPerFieldInterpolationModel, since the builder has no setter
        // for it.
        super(builder.trainingModel,
                new ScoreAccuracyPerFieldInterpolationModel(),
                builder.modelVisualizer,
                builder.normalizer,
                builder.modelSerializer,
                builder.preProcessors);
    }

    @Override
    public ScoreAccuracyPerFieldInterpolationModel getBaseModel() {
        // Ignores the baseModel field, so setBaseModel changes nothing here, and each call yields
        // a distinct instance.
        return new ScoreAccuracyPerFieldInterpolationModel();
    }

    @Override
    public BaseModel<List<ScoreAccuracyPoint>, Double, Double> getTrainingModel() {
        // Defaults are created on every call and never stored, so two calls with the field unset
        // return two different objects; state kept in a default survives only through the returned
        // reference.
        return trainingModel == null ? new IsotonicRegression() : trainingModel;
    }

    @Override
    public Normalizer getNormalizer() {
        return normalizer == null ? new DoNothingNormalizer() : normalizer;
    }

    @Override
    public ModelSerializer getModelSerializer() {
        return modelSerializer == null ? new CommonModelSerializer() : modelSerializer;
    }

    @Override
    public ModelVisualizer getModelVisualizer() {
        return modelVisualizer == null ? new CommonModelVisualizer() : modelVisualizer;
    }

    @Override
    public ModelMetricsCalculator<List<ScoreAccuracyPoint>, Double, Double> getModelMetricsCalculator() {
        // Neither the builder nor the private constructor sets this field, so a built instance
        // uses the default unless setModelMetricsCalculator is called later.
        return modelMetricsCalculator == null ? new ScoreAccuracyModelMetricsCalculator() : modelMetricsCalculator;
    }

    public static class Builder {

        private BaseModel<List<ScoreAccuracyPoint>, Double, Double> trainingModel;
        private ModelVisualizer modelVisualizer;
        private Normalizer normalizer;
        private ModelSerializer modelSerializer;
        private List<DataPreProcessor> preProcessors = new LinkedList<>();

        public Builder setTrainingModel(BaseModel<List<ScoreAccuracyPoint>, Double, Double> trainingModel) {
            this.trainingModel = trainingModel;
            return this;
        }

        public Builder setModelVisualizer(ModelVisualizer modelVisualizer) {
            this.modelVisualizer = modelVisualizer;
            return this;
        }

        public Builder setNormalizer(Normalizer normalizer) {
            this.normalizer = normalizer;
            return this;
        }
        /**
         * Stores the normalizer taken from the given NormalizeFunction; a null argument throws
         * NullPointerException.
         */
        public Builder setNormalizer(NormalizeFunction normalizeFunction) {
            this.normalizer = normalizeFunction.getNormalizer();
            return this;
        }

        public Builder setModelSerializer(ModelSerializer modelSerializer) {
            this.modelSerializer = modelSerializer;
            return this;
        }

        public Builder setPreProcessors(List<DataPreProcessor> preProcessors) {
            // Copies the list, so later addPreProcessor calls append to the builder's copy, not to
            // the caller's list.
            this.preProcessors = new LinkedList<>(preProcessors);
            return this;
        }

        public Builder addPreProcessor(DataPreProcessor preProcessor) {
            this.preProcessors.add(preProcessor);
            return this;
        }

        public ScoreAccuracyPerFieldModelConfiguration build() {
            // The builder's list reaches the configuration without copying, so preprocessors added
            // to this builder after build also appear in the built configuration.
            return new ScoreAccuracyPerFieldModelConfiguration(this);
        }
    }

}
