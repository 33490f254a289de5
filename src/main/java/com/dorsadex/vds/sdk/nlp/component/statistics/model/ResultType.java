package com.dorsadex.vds.sdk.nlp.component.statistics.model;

/**
 * Outcome of comparing an extracted field with its gold field.
 */
public enum ResultType {
    /** Extracted and equal to the gold field. */
    TP,
    /** Extracted but no gold field, or not equal to it. */
    FP,
    /** Gold field not extracted, or extracted with another value. */
    FN,
    /** Neither gold nor extracted. */
    TN
}
