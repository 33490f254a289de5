/*
 * Configures a single train/test split from a test cut-off value and the DataSetOrder class to
 * use.
 */
package com.dorsadex.nlp.uima.workflow.model.configuration;

import com.dorsadex.nlp.uima.workflow.task.experiment.order.DataSetOrder;
import com.dorsadex.nlp.uima.workflow.task.experiment.order.LastModifiedDataSetOrder;

/**
 * Holds configuration parameters for a single split to train & test parts.
 * Hold out evaluation technique.
 */
public class HoldOutEvaluationTechnique implements EvaluationTechnique {

    /**
     * Hold-out is one evaluation step, so getFoldsNumber always returns 1.
     */
    public static final int DEFAULT_FOLDS_NUMBER = 1;

    private double testCutOff;
    private Class<? extends DataSetOrder> dataSetOrderClass;

    public HoldOutEvaluationTechnique(double testCutOff) {
        // Without an explicit order, LastModifiedDataSetOrder is used.
        this(testCutOff, LastModifiedDataSetOrder.class);
    }

    public HoldOutEvaluationTechnique(double testCutOff, Class<? extends DataSetOrder> dataSetOrderClass) {
        this.testCutOff = testCutOff;
        this.dataSetOrderClass = dataSetOrderClass;
    }

    /**
     * Returned as given; the constructor does not check its range.
     */
    public double getTestCutOff() {
        return testCutOff;
    }

    public Class<? extends DataSetOrder> getDataSetOrder() {
        return dataSetOrderClass;
    }

    @Override
    public int getFoldsNumber() {
        return DEFAULT_FOLDS_NUMBER;
    }
}
