/*
 * Immutable record of where a model was trained, built only through its Builder.
 */
package com.dorsadex.vds.sdk.nlp.component.info;

import com.dorsadex.automl.model.info.TrainingType;

/**
 * Where a model was trained: operating system and local or cluster training.
 */
public class EnvironmentInfo {

    private final String operatingSystem;
    private final TrainingType trainingType;

    /**
     * Private, so instances come only from Builder.build; values never set on the builder stay
     * null.
     */
    private EnvironmentInfo(Builder builder) {
        this.operatingSystem = builder.operatingSystem;
        this.trainingType = builder.trainingType;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public TrainingType getTrainingType() {
        return trainingType;
    }

    /**
     * Each setter returns the builder for chaining; build may be called many times, each call
     * taking the values current at that moment.
     */
    public static class Builder {
        private String operatingSystem;
        private TrainingType trainingType;

        public Builder operatingSystem(String operatingSystem) {
            this.operatingSystem = operatingSystem;
            return this;
        }

        public Builder trainingType(TrainingType trainingType) {
            this.trainingType = trainingType;
            return this;
        }

        public EnvironmentInfo build() {
            return new EnvironmentInfo(this);
        }
    }
}
