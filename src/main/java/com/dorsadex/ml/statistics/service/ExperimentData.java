/*
 * Holds the description of one experiment: its group, its name, a pipeline, an extractors path and
 * an ordered list of steps. Each nested StepData records a model type, a file filter, a parse
 * format, an execution date and a training time in seconds. The step list starts empty and grows
 * only through add and addAll. getSteps returns the live list, so callers that change it change
 * this object.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.service.impl.ParserTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;

public class ExperimentData {

    private String groupName;
    private String experimentName;
    private String pipeline;
    private String extractorsPath;
    /**
     * Keeps insertion order and accepts duplicates.
     */
    private List<StepData> steps;

    /**
     * Has no setters; all of its values are fixed by the constructor, though the Date it returns
     * can still be changed by callers.
     */
    public static class StepData {

        private ParserTypes parseFormat;
        private String modelType;
        private IOFileFilter fileFilter;
        private Date executionDate;
        private int trainingTimeSeconds;

        /**
         * The parameter order (modelType, fileFilter, parseFormat) differs from the field order,
         * so check argument positions when calling.
         */
        public StepData(String modelType, IOFileFilter fileFilter, ParserTypes parseFormat, Date executionDate, int trainingTimeSeconds) {
            this.modelType = modelType;
            this.fileFilter = fileFilter;
            this.parseFormat = parseFormat;
            this.executionDate = executionDate;
            this.trainingTimeSeconds = trainingTimeSeconds;
        }

        public String getModelType() {
            return modelType;
        }

        public IOFileFilter getFileFilter() {
            return fileFilter;
        }

        public ParserTypes getParseFormat() {
            return parseFormat;
        }

        public Date getExecutionDate() {
            return executionDate;
        }

        public int getTrainingTimeSeconds() {
            return trainingTimeSeconds;
        }

        @Override
        public String toString() {
            return "StepData{" +
                    "parseFormat=" + parseFormat +
                    ", modelType='" + modelType + '\'' +
                    ", fileFilter=" + fileFilter +
                    ", executionDate=" + executionDate +
                    ", trainingTimeSeconds=" + trainingTimeSeconds +
                    '}';
        }
    }

    public ExperimentData(String groupName, String experimentName, String pipeline, String extractorsPath) {
        this.groupName = groupName;
        this.experimentName = experimentName;
        this.pipeline = pipeline;
        this.extractorsPath = extractorsPath;
        this.steps = new ArrayList<>();
    }

    /**
     * An ArrayList add always returns true.
     */
    public boolean add(StepData stepData) {
        return steps.add(stepData);
    }

    /**
     * Returns false for an empty collection; a null collection throws NullPointerException.
     */
    public boolean addAll(Collection<StepData> c) {
        return steps.addAll(c);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getPipeline() {
        return pipeline;
    }

    public String getExtractorsPath() {
        return extractorsPath;
    }

    public List<StepData> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        // Leaves out extractorsPath, and step details come from each StepData's toString.
        return "ExperimentData{" +
                "groupName='" + groupName + '\'' +
                ", experimentName='" + experimentName + '\'' +
                ", pipeline='" + pipeline + '\'' +
                ", steps=" + steps +
                '}';
    }
}
