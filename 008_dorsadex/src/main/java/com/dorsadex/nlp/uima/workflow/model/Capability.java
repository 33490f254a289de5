package com.dorsadex.nlp.uima.workflow.model;

/**
 * Reordering constants changes their ordinal values.
 */
public enum Capability {
    SPRING_BOOT,
    SEARCH_ENGINE_2_0,
    ENSEMBLE;
}
