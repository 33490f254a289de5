/*
 * Keys count functions: smallest-count label, largest-count label, or others.
 */
package com.dorsadex.nlp.uima.api.balancing.resample;

public enum ResampleClassType {
	ALL,
	MIN,
	MAX,
}
