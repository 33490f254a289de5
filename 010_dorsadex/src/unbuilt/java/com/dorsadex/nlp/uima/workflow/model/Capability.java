/*
 * Three named capability constants for the workflow model.
 */
package com.dorsadex.nlp.uima.workflow.model;

public enum Capability {
    HPO,
    SPRING_BOOT,
    SEARCH_ENGINE_2_0
}
