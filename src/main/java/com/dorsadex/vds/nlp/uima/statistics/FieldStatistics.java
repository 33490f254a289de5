/*
 * Holds one compared field occurrence: the field name, its gold, extracted and post-processed
 * values, a model and a final score, and the result and reason labels. The calculator builds
 * instances with values and scores, then labels them through the chaining setters, and the
 * printers read them back.
 */
package com.dorsadex.vds.nlp.uima.statistics;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

public class FieldStatistics {

	/**
	 * Placeholder with empty strings for all four values, zero scores, and null type and reason.
	 */
	public static final FieldStatistics EMPTY = new FieldStatistics("", "", "", "");

	private String field;
	private String goldValue;
	private String extractedValue;
	private String postProcessedValue;
	/**
	 * Scores start at zero when the four-argument constructor is used; the six-argument
	 * constructor stores whatever it is given, null included.
	 */
	private BigDecimal modelScore = BigDecimal.ZERO;
	private BigDecimal finalScore = BigDecimal.ZERO;
	/**
	 * Type and reason stay null until their setters run, and the printers write a null label as an
	 * empty cell.
	 */
	private ResultType type;
	private ReasonType reason;

	public FieldStatistics(String field, String goldValue, String extractedValue, String postProcessedValue) {
		this.field = field;
		this.goldValue = goldValue;
		this.extractedValue = extractedValue;
		this.postProcessedValue = postProcessedValue;
	}

	public FieldStatistics(String field, String goldValue, String extractedValue, String postProcessedValue,
			BigDecimal modelScore, BigDecimal finalScore) {
		this.field = field;
		this.goldValue = goldValue;
		this.extractedValue = extractedValue;
		this.postProcessedValue = postProcessedValue;
		this.modelScore = modelScore;
		this.finalScore = finalScore;
	}

	/**
	 * Setters return this so calls can chain, e.g. new
	 * FieldStatistics(...).setType(ResultType.TP).setReason(ReasonType.EXTRACT_MODEL).
	 */
	public FieldStatistics setType(ResultType type) {
		this.type = type;
		return this;
	}

	public FieldStatistics setReason(ReasonType reason) {
		this.reason = reason;
		return this;
	}

	public FieldStatistics setModelScore(BigDecimal modelScore) {
		this.modelScore = modelScore;
		return this;
	}

	public FieldStatistics setFinalScore(BigDecimal finalScore) {
		this.finalScore = finalScore;
		return this;
	}

	public String getField() {
		return field;
	}

	public String getGoldValue() {
		return goldValue;
	}

	public String getExtractedValue() {
		return extractedValue;
	}

	public String getPostProcessedValue() {
		return postProcessedValue;
	}

	public ResultType getType() {
		return type;
	}

	public ReasonType getReason() {
		return reason;
	}

	public BigDecimal getModelScore() {
		return modelScore;
	}

	public BigDecimal getFinalScore() {
		return finalScore;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal instances hash alike.
		return Objects.hash(field, goldValue, extractedValue, postProcessedValue, modelScore, finalScore, type, reason);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		FieldStatistics statistics = (FieldStatistics) o;
		// BigDecimal.equals also compares scale, so scores 0.5 and 0.50 make two otherwise
		// identical instances unequal.
		return Objects.equals(field, statistics.field)
				&& Objects.equals(goldValue, statistics.goldValue)
				&& Objects.equals(extractedValue, statistics.extractedValue)
				&& Objects.equals(postProcessedValue, statistics.postProcessedValue)
				&& Objects.equals(modelScore, statistics.modelScore)
				&& Objects.equals(finalScore, statistics.finalScore)
				&& Objects.equals(type, statistics.type)
				&& Objects.equals(reason, statistics.reason);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("field", field)
				.add("goldValue", goldValue)
				.add("extractedValue", extractedValue)
				.add("postProcessedValue", postProcessedValue)
				.add("modelScore", modelScore)
				.add("finalScore", finalScore)
				.add("resultType", type)
				.add("reason", reason)
				.toString();
	}

}
