/*
 * Holds the settings of a sensitivity-analysis training run: the inherited id, input directory,
 * fields and parameters, plus output and test-set directories, the confidence interval, and
 * dataset and hyperparameters sub-configurations. There is no static builder(), so callers use new
 * SensitivityAnalysisConfiguration.Builder(). Its setters write into a single instance that
 * build() returns unchanged. Either sub-configuration stays null unless its setter is called.
 */
package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A local training run as a sensitivity analysis: dataset or hyperparameters experiments, each
 * trained under outputDir/&lt;experiment&gt;, and the confidence interval of the statistics (0.95
 * unless given).
 */
public class SensitivityAnalysisConfiguration extends BaseRunnerConfiguration {

    private static final double DEFAULT_CONFIDENCE_INTERVAL = 0.95;

    private Path outputDir;
    private Path testSetDir;
    /**
     * Starts at 0.95, and only the Builder writes it while skipping null, so
     * getConfidenceInterval() never returns null.
     */
    private Double confidenceInterval = DEFAULT_CONFIDENCE_INTERVAL;
    private DatasetSensitivityConfiguration dataSetConfiguration;
    private HyperparametersSensitivityConfiguration hyperparametersConfiguration;

    public Path getOutputDir() {
        return outputDir;
    }

    public Path getTestSetDir() {
        return testSetDir;
    }

    public Double getConfidenceInterval() {
        return confidenceInterval;
    }

    public DatasetSensitivityConfiguration getDataSetConfiguration() {
        return dataSetConfiguration;
    }

    public HyperparametersSensitivityConfiguration getHyperparametersConfiguration() {
        return hyperparametersConfiguration;
    }

    public static class Builder {
        private final SensitivityAnalysisConfiguration configuration = new SensitivityAnalysisConfiguration();

        /**
         * Stores the given object itself, not a copy, so the configuration shares it with the
         * caller.
         */
        public Builder dataSetConfiguration(DatasetSensitivityConfiguration dataSetConfiguration) {
            configuration.dataSetConfiguration = dataSetConfiguration;
            return this;
        }

        public Builder hyperparameterConfiguration(HyperparametersSensitivityConfiguration hyperparametersConfiguration) {
            configuration.hyperparametersConfiguration = hyperparametersConfiguration;
            return this;
        }

        public Builder confidenceInterval(Double confidenceInterval) {
            // A null argument keeps the current value: confidenceInterval(null) after
            // confidenceInterval(0.9) leaves 0.9, and on a fresh Builder it leaves 0.95.
            if (confidenceInterval != null) {
                configuration.confidenceInterval = confidenceInterval;
            }
            return this;
        }

        public Builder id(String id) {
            configuration.id = id;
            return this;
        }

        public Builder inputDir(Path inputDir) {
            configuration.inputDir = inputDir;
            return this;
        }

        public Builder outputDir(Path outputDir) {
            configuration.outputDir = outputDir;
            return this;
        }

        public Builder testSetDir(Path testSetDir) {
            configuration.testSetDir = testSetDir;
            return this;
        }

        public Builder fields(List<FieldInfo> fields) {
            configuration.fields = fields;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            configuration.parameters = parameters;
            return this;
        }

        /**
         * Returns the same instance every time, so setters called afterwards still change it.
         */
        public SensitivityAnalysisConfiguration build() {
            return configuration;
        }
    }
}
