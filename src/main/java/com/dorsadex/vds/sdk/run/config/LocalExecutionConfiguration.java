/*
 * Carries the paths and thread count for running a trained model locally. The Builder writes
 * straight into one instance, and build() hands out that same instance. inputDir and parameters
 * are inherited fields set through the Builder.
 */
package com.dorsadex.vds.sdk.run.config;

import java.nio.file.Path;
import java.util.Map;

/**
 * Execution of a trained model (trainedModelDir) on this machine over the documents of inputDir,
 * the results under outputDir. Fields stay null unless given: the runners then read the model's
 * own fields.
 */
public class LocalExecutionConfiguration extends BaseRunnerConfiguration {

    private Path outputDir;
    private Path trainedModelDir;
    /**
     * Read once, when builder() creates the instance; on an eight-core machine it is 8.
     */
    private int threadsNumber = Runtime.getRuntime().availableProcessors();

    private LocalExecutionConfiguration() {
        // Overrides any value the base class gave fields, so null marks that no field list was
        // given.
        fields = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Path getOutputDir() {
        return outputDir;
    }

    public Path getTrainedModelDir() {
        return trainedModelDir;
    }

    public int getThreadsNumber() {
        return threadsNumber;
    }

    public static class Builder {
        private final LocalExecutionConfiguration configuration = new LocalExecutionConfiguration();

        public Builder inputDir(Path inputDir) {
            configuration.inputDir = inputDir;
            return this;
        }

        public Builder outputDir(Path outputDir) {
            configuration.outputDir = outputDir;
            return this;
        }

        public Builder trainedModelDir(Path trainedModelDir) {
            configuration.trainedModelDir = trainedModelDir;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            configuration.parameters = parameters;
            return this;
        }

        /**
         * Returns the object the setters wrote to, so later setter calls still change it.
         */
        public LocalExecutionConfiguration build() {
            return configuration;
        }
    }
}
