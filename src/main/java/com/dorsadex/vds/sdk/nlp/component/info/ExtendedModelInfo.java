/*
 * Immutable holder of trained-model facts, built through a self-typed Builder that subclasses
 * extend. The two maps are the builder's own maps, handed over by reference, so their getters
 * return maps callers can add to.
 */
package com.dorsadex.vds.sdk.nlp.component.info;

import com.dorsadex.automl.model.info.StatisticsType;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ModelEvaluationResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What is known of a trained model: its type, the number of training documents per field or label,
 * when it was trained, its statistics per field or label and where it was trained.
 */
public class ExtendedModelInfo {

    private final ModelType modelType;
    private final Map<String, Integer> numberOfDocuments;
    private final Date dateTime;
    private final Map<String, ModelEvaluationResult> statistics;
    private final StatisticsType statisticsType;
    private final EnvironmentInfo environmentInfo;

    /**
     * Protected so subclass constructors can pass their own builder; the maps are taken by
     * reference, so two objects built from one builder share the same maps.
     */
    protected ExtendedModelInfo(Builder<?> builder) {
        this.modelType = builder.modelType;
        this.numberOfDocuments = builder.numberOfDocuments;
        this.dateTime = builder.dateTime;
        this.statistics = builder.statistics;
        this.statisticsType = builder.statisticsType;
        this.environmentInfo = builder.environmentInfo;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * @return the live map, so entries can be added
     */
    public Map<String, Integer> getNumberOfDocuments() {
        return numberOfDocuments;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * @return the live map, so entries can be added
     */
    public Map<String, ModelEvaluationResult> getStatistics() {
        return statistics;
    }

    public StatisticsType getStatisticsType() {
        return statisticsType;
    }

    public EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    /**
     * The self type B lets a subclass builder such as IeBuilder keep its own type through chained
     * calls; the unchecked casts hold only when B is the concrete builder class.
     */
    public static class Builder<B extends Builder<B>> {
        private ModelType modelType;
        /**
         * Starting with empty maps means getters return an empty map, not null, when the setters
         * are never called.
         */
        private Map<String, Integer> numberOfDocuments = new HashMap<>();
        private Date dateTime;
        private Map<String, ModelEvaluationResult> statistics = new HashMap<>();
        private StatisticsType statisticsType;
        private EnvironmentInfo environmentInfo;

        public B modelType(ModelType modelType) {
            this.modelType = modelType;
            return (B) this;
        }

        public B numberOfDocuments(Map<String, Integer> numberOfDocuments) {
            // Copies the given map, so later changes to the caller's map do not reach the built
            // object; a null argument fails in the HashMap copy constructor.
            this.numberOfDocuments = new HashMap<>(numberOfDocuments);
            return (B) this;
        }

        public B dateTime(Date dateTime) {
            this.dateTime = dateTime;
            return (B) this;
        }

        public B statistics(Map<String, ModelEvaluationResult> statistics) {
            // Copied for the same reason as numberOfDocuments.
            this.statistics = new HashMap<>(statistics);
            return (B) this;
        }

        public B statisticsType(StatisticsType statisticsType) {
            this.statisticsType = statisticsType;
            return (B) this;
        }

        public B environmentInfo(EnvironmentInfo environmentInfo) {
            this.environmentInfo = environmentInfo;
            return (B) this;
        }

        public ExtendedModelInfo build() {
            return new ExtendedModelInfo(this);
        }
    }
}
