/*
 * Records one field's outcome for a document: its name, the extracted and gold class labels, their
 * raw values, a fold name and a map of scores keyed by class label. Setters return this for
 * chaining, while the of(...) factories set only name, labels and scores. getExtractedScore reads
 * the score stored under the extracted label, so the map must hold that key for a non-null result.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import java.util.Collections;
import java.util.Map;

public class FieldResult {

	private String name;

	private String extracted;

	private String gold;

	private String extractedValue;

	private String goldValue;

	private String foldName;

	private Map<String, Double> scores;

	/**
	 * Leaves scores null, so getScore and getExtractedScore throw NullPointerException until
	 * scores are set.
	 */
	public FieldResult() {
	}

	private FieldResult(String name, String extracted, String gold, Map<String, Double> scores) {
		this.name = name;
		this.gold = gold;
		this.extracted = extracted;
		this.scores = scores;
	}

	public String getName() {
		return name;
	}

	public FieldResult setName(String name) {
		this.name = name;
		return this;
	}

	public String getExtracted() {
		return extracted;
	}

	public FieldResult setExtracted(String extracted) {
		this.extracted = extracted;
		return this;
	}

	public String getGold() {
		return gold;
	}

	public FieldResult setGold(String gold) {
		this.gold = gold;
		return this;
	}

	public String getExtractedValue() {
		return extractedValue;
	}

	public FieldResult setExtractedValue(String extractedValue) {
		this.extractedValue = extractedValue;
		return this;
	}

	public String getGoldValue() {
		return goldValue;
	}

	public FieldResult setGoldValue(String goldValue) {
		this.goldValue = goldValue;
		return this;
	}

	public String getFoldName() {
		return foldName;
	}

	public FieldResult setFoldName(String foldName) {
		this.foldName = foldName;
		return this;
	}

	public Map<String, Double> getScores() {
		return scores;
	}

	public FieldResult setScores(Map<String, Double> scores) {
		this.scores = scores;
		return this;
	}

	/**
	 * Same as setScores(String, Double) for a score given as BigDecimal, e.g. a Field score; a null
	 * score is kept as null.
	 */
	public FieldResult setScores(String className, java.math.BigDecimal value) {
		// doubleValue may round a value that has more digits than a double can hold.
		return setScores(className, value == null ? null : value.doubleValue());
	}

	/**
	 * Replaces the whole map with an immutable single-entry map, discarding earlier scores; a
	 * later put on the map returned by getScores throws UnsupportedOperationException.
	 */
	public FieldResult setScores(String className, Double value) {
		this.scores = Collections.singletonMap(className, value);
		return this;
	}

	public Double getScore(String className) {
		return scores.get(className);
	}

	public Double getExtractedScore() {
		return scores.get(extracted);
	}

	public static FieldResult of(String name, String extractedClass, String goldClass, double extractedScore) {
		// Keys the score by the extracted label, so getExtractedScore returns extractedScore
		// directly.
		return of(name, extractedClass, goldClass, Collections.singletonMap(extractedClass, extractedScore));
	}

	public static FieldResult of(String name, String extractedClass, String goldClass, Map<String, Double> scores) {
		return new FieldResult(name, extractedClass, goldClass, scores);
	}

}
