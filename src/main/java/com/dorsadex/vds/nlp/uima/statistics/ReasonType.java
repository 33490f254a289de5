/*
 * Says whether the model or the post-processing rules decided the outcome.
 */
package com.dorsadex.vds.nlp.uima.statistics;

public enum ReasonType {
	EXTRACT_MODEL, EXTRACT_RULES, FAIL_MODEL, FAIL_RULES
}
