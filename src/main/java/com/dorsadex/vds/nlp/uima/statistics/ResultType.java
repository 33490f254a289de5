/*
 * Confusion labels; FP_FN marks a wrong non-null value, counted both ways.
 */
package com.dorsadex.vds.nlp.uima.statistics;

public enum ResultType {
	TP, TN, FP, FN, FP_FN
}
