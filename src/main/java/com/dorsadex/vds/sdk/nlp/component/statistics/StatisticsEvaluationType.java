package com.dorsadex.vds.sdk.nlp.component.statistics;

/**
 * What makes an extracted field equal to its gold field.
 */
public enum StatisticsEvaluationType {
    /**
     * The (normalized) values are equal.
     */
    VALUE_BASED,
    /**
     * The covered texts are equal.
     */
    TEXT_BASED
}
