/*
 * TrainingService reports the constant's name as the training status string.
 */
package com.dorsadex.vds.local.service.model;

public enum TrainingState {
    COMPLETED,
    ERROR,
    IN_PROGRESS
}
