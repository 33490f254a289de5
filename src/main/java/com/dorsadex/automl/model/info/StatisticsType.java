package com.dorsadex.automl.model.info;

/**
 * How the statistics of a trained model were obtained.
 */
public enum StatisticsType {
    /** Cross-validation over the training set. */
    CV,
    /** Cross-validation with the extended (full evaluation) folds. */
    EXTENDED_CV,
    /** A separate test set. */
    TEST_SET
}
