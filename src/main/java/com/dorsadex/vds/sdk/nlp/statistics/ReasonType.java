package com.dorsadex.vds.sdk.nlp.statistics;

/**
 * Reasons for predictions showing why processing algorithm failed or was extracted correctly.
 */
public enum ReasonType {
    /**
     * EXTRACT_* means the post-processed value matched gold; FAIL_* means it did not.
     */
    EXTRACT_MODEL,
    EXTRACT_RULES,
    FAIL_MODEL,
    FAIL_RULES
}
