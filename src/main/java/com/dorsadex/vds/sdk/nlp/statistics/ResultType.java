package com.dorsadex.vds.sdk.nlp.statistics;

/**
 * Prediction correctness flag showing e.g. correctly extracted value.
 */
public enum ResultType {
    /**
     * Compares gold against post-processed value; null means no value.
     */
    TP, TN, FP, FN
}
