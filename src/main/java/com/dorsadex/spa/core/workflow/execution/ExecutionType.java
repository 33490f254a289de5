/*
 * Names whether a workflow execution runs locally or remotely.
 */
package com.dorsadex.spa.core.workflow.execution;

/**
 * Enum for possible execution types
 */
public enum ExecutionType {
    LOCAL,
    REMOTE
}
