/*
 * Two constants naming the place of training, with no behaviour.
 */
package com.dorsadex.automl.model.info;

/**
 * Where a model was trained.
 */
public enum TrainingType {
    LOCAL,
    CLUSTER
}
