/*
 * Carries the directories, id, fields and parameters of a local training run. The Builder fills
 * one instance in place and build() returns it as is, so calling build() twice gives the same
 * object. outputDir and testSetDir live here, the rest in inherited fields.
 */
package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Training on this machine: the training set in inputDir, the results under outputDir.
 */
public class LocalTrainingConfiguration extends BaseRunnerConfiguration {

    private Path outputDir;
    private Path testSetDir;

    public static Builder builder() {
        return new Builder();
    }

    public Path getOutputDir() {
        return outputDir;
    }

    /**
     * Null unless testSetDir(...) was called; nothing here checks that the directory exists.
     */
    public Path getTestSetDir() {
        return testSetDir;
    }

    public static class Builder {
        private final LocalTrainingConfiguration configuration = new LocalTrainingConfiguration();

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

        /**
         * Stores the caller's list itself, not a copy, so later changes to that list show in the
         * configuration.
         */
        public Builder fields(List<FieldInfo> fields) {
            configuration.fields = fields;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            configuration.parameters = parameters;
            return this;
        }

        public LocalTrainingConfiguration build() {
            return configuration;
        }
    }
}
