/*
 * Unmodifiable map from field name to score threshold, compared by value.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One score threshold per field; equal when every field has the same threshold.
 */
public class Thresholds {

	private final Map<String, Double> scores;

	private Thresholds(Map<String, Double> scores) {
		// Copying into a new HashMap detaches it from the caller's map. The unmodifiable wrapper
		// makes put on getScores() throw UnsupportedOperationException, and a null map throws
		// NullPointerException here.
		this.scores = Collections.unmodifiableMap(new HashMap<>(scores));
	}

	public static Thresholds of(Map<String, Double> scores) {
		return new Thresholds(scores);
	}

	/**
	 * Null for a field with no threshold.
	 */
	public Double getScore(String field) {
		return scores.get(field);
	}

	public Map<String, Double> getScores() {
		return scores;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Map equality ignores order, so {a=0.5, b=0.7} equals {b=0.7, a=0.5}.
		return scores.equals(((Thresholds) o).scores);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scores);
	}

	@Override
	public String toString() {
		return scores.toString();
	}
}
