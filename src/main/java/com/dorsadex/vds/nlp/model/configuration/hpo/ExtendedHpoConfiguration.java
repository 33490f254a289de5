/*
 * Abstract base for HPO configurations that carry optimizer-specific settings on top of the
 * standard ones. The five standard settings (total and same-score experiment limits, time limit,
 * target score and score function) are not stored here but delegated to a wrapped basic
 * HpoConfiguration. The HPO type, iteration limit, initial experiment count and batch size are
 * held directly. Instances are produced by the nested generic builder, which creates the concrete
 * subclass and then copies all builder state into it.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.nlp.uima.hyper.parameter.optimization.HpoType;
import com.dorsadex.vds.sdk.api.hpo.HpoConfiguration;
import com.dorsadex.vds.sdk.api.hpo.ScoreFunction;

import java.util.concurrent.TimeUnit;

public abstract class ExtendedHpoConfiguration extends HpoConfiguration {

    /**
     * Set only by the builder's initializeInstance; the five delegating getters below dereference
     * it, so an instance created without the builder would throw NullPointerException from them.
     */
    protected HpoConfiguration basicHpoConfiguration;

    /**
     * Fixed by the subclass through the protected constructor rather than by the builder.
     */
    protected HpoType hpoType;

    protected int maxNumberOfIterations;

    protected int numberOfInitialExperiments;

    protected int batchSize;

    protected ExtendedHpoConfiguration(HpoType hpoType) {
        this.hpoType = hpoType;
    }

    @Override
    public int getMaxExperimentsTotal() {
        return basicHpoConfiguration.getMaxExperimentsTotal();
    }

    @Override
    public long getTimeLimit(TimeUnit timeUnit) {
        return basicHpoConfiguration.getTimeLimit(timeUnit);
    }

    @Override
    public double getTargetScore() {
        return basicHpoConfiguration.getTargetScore();
    }

    @Override
    public int getMaxExperimentsWithSameScore() {
        return basicHpoConfiguration.getMaxExperimentsWithSameScore();
    }

    @Override
    public ScoreFunction getScoreFunction() {
        return basicHpoConfiguration.getScoreFunction();
    }

    public HpoType getHpoType() {
        return hpoType;
    }

    public int getMaxNumberOfIterations() {
        return maxNumberOfIterations;
    }

    public int getNumberOfInitialExperiments() {
        return numberOfInitialExperiments;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Self-typed builder: B is the concrete builder, so chained calls keep returning it, and T is
     * the configuration it produces. Standard settings are forwarded to an inner
     * HpoConfiguration.Builder; extended ones live in fields that start at 1000 iterations, 8
     * initial experiments and batch size 8.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends ExtendedHpoConfiguration>
            implements HpoConfiguration.HpoConfigurationBuilder<B> {

        private static final int DEFAULT_MAX_NUMBER_OF_ITERATIONS = 1000;

        private static final int DEFAULT_NUMBER_OF_INITIAL_EXPERIMENTS = 8;

        private static final int DEFAULT_BATCH_SIZE = 8;

        private HpoConfiguration.Builder basicHpoConfigurationBuilder =
                new HpoConfiguration.Builder();

        private int maxNumberOfIterations = DEFAULT_MAX_NUMBER_OF_ITERATIONS;

        private int numberOfInitialExperiments = DEFAULT_NUMBER_OF_INITIAL_EXPERIMENTS;

        private int batchSize = DEFAULT_BATCH_SIZE;

        /**
         * Each standard setter only forwards to the inner builder and returns self(), keeping the
         * concrete builder type through the chain.
         */
        @Override
        public B maxExperimentsTotal(int maxExperimentsTotal) {
            this.basicHpoConfigurationBuilder.maxExperimentsTotal(maxExperimentsTotal);
            return self();
        }

        @Override
        public B maxExperimentsWithSameScore(int maxExperimentsWithSameScore) {
            this.basicHpoConfigurationBuilder
                    .maxExperimentsWithSameScore(maxExperimentsWithSameScore);
            return self();
        }

        @Override
        public B timeLimit(long duration, TimeUnit timeUnit) {
            this.basicHpoConfigurationBuilder.timeLimit(duration, timeUnit);
            return self();
        }

        @Override
        public B targetScore(double targetScore) {
            this.basicHpoConfigurationBuilder.targetScore(targetScore);
            return self();
        }

        @Override
        public B scoreFunction(ScoreFunction function) {
            this.basicHpoConfigurationBuilder.scoreFunction(function);
            return self();
        }

        public B maxNumberOfIterations(int maxNumberOfIterations) {
            this.maxNumberOfIterations = maxNumberOfIterations;
            return self();
        }

        public B numberOfInitialExperiments(int numberOfInitialExperiments) {
            this.numberOfInitialExperiments = numberOfInitialExperiments;
            return self();
        }

        public B batchSize(int batchSize) {
            this.batchSize = batchSize;
            return self();
        }

        /**
         * Order matters: createInstance supplies the bare subclass object, then initializeInstance
         * fills it, so a subclass adds its own fields by overriding initializeInstance and calling
         * super first.
         */
        public T build() {
            T instance = createInstance();
            initializeInstance(instance);
            return instance;
        }

        protected void initializeInstance(T instance) {
            // The wrapped configuration is built from whatever standard settings were forwarded,
            // using the inner builder's defaults for the rest.
            instance.basicHpoConfiguration = basicHpoConfigurationBuilder.build();
            instance.maxNumberOfIterations = maxNumberOfIterations;
            instance.numberOfInitialExperiments = numberOfInitialExperiments;
            instance.batchSize = batchSize;
        }

        protected abstract T createInstance();

        /**
         * Must return the builder itself typed as B; the fluent setters above return this value,
         * so anything else would break chaining.
         */
        protected abstract B self();

    }
}
