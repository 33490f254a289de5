/*
 * Two constants, one per kind of analysis, with no further data or behaviour.
 */
package com.dorsadex.automl.model.info;

/**
 * Which sensitivity analysis a training runs: over training set sizes, or over the classifier's
 * hyperparameter grid.
 */
public enum SensitivityAnalysisType {
    DATA_SET,
    HYPERPARAMETERS
}
