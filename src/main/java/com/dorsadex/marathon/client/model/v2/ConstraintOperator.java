package com.dorsadex.marathon.client.model.v2;

/**
 * Enum ConstraintOperator.
 */
public enum ConstraintOperator {

    /**
     * Unique constraint.
     */
    UNIQUE,

    /**
     * Cluster constraint.
     */
    CLUSTER,

    /**
     * Group by constraint.
     */
    GROUP_BY;
}
