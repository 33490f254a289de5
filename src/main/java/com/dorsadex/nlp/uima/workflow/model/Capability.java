/*
 * Named capabilities a workflow model can carry; the constants hold no data or behavior.
 */
package com.dorsadex.nlp.uima.workflow.model;

public enum Capability {
    SPRING_BOOT,
    SEARCH_ENGINE_2_0,
    ENSEMBLE,
    HPO,
    GROUPING,
    HYBRID,
    PYTHON,
    RETRAINING,
    SEARCH_ENGINE_3_0,
    SENSITIVITY_ANALYSIS,
    PLAIN_EXECUTION_RESPONSE;
}
