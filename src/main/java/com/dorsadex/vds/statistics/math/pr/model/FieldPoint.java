/*
 * Represents one field-level precision/recall point with a score, either set directly through
 * of(...) and chained setters or derived from a ResultCounter's correct, extracted and gold
 * counts. Equality and hashing use only precision and recall, so two points with different scores
 * or counts compare equal.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.statistics.math.pr.impl.ResultCounter;

import java.util.Objects;

public class FieldPoint extends Point {

	private double score;

	private FieldPoint(double precision, double recall) {
		super(precision, recall);
	}

	/**
	 * Example: correct 3, extracted 4 and gold 6 give tp 3, fp 1, fn 2, precision 0.75 and recall
	 * 0.5; tn is not assigned here.
	 */
	public FieldPoint(ResultCounter counter, double score) {
		this.tp = counter.getCorrect();
		this.fp = counter.getExtracted() - counter.getCorrect();
		this.fn = counter.getGold() - counter.getCorrect();

		// A zero extracted or gold count gives 0 instead of dividing by zero, so a field where
		// nothing was extracted reports precision 0.
		this.precision = counter.getExtracted() > 0 ? ((double) counter.getCorrect()) / counter.getExtracted() : 0;
		this.recall = counter.getGold() > 0 ? ((double) counter.getCorrect()) / counter.getGold() : 0;

		this.score = score;
	}

	public static FieldPoint of(double precision, double recall) {
		return new FieldPoint(precision, recall);
	}

	public FieldPoint setPrecision(double precision) {
		this.precision = precision;
		return this;
	}

	public FieldPoint setRecall(double recall) {
		this.recall = recall;
		return this;
	}

	public FieldPoint setTp(int tp) {
		this.tp = tp;
		return this;
	}

	public FieldPoint setFp(int fp) {
		this.fp = fp;
		return this;
	}

	public FieldPoint setFn(int fn) {
		this.fn = fn;
		return this;
	}

	public FieldPoint setTn(int tn) {
		this.tn = tn;
		return this;
	}

	public double getScore() {
		return score;
	}

	public FieldPoint setScore(double score) {
		this.score = score;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FieldPoint other = (FieldPoint) o;
		return Objects.equals(precision, other.precision)
				&& Objects.equals(recall, other.recall);
	}

	@Override
	public int hashCode() {
		return Objects.hash(precision, recall);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("P", precision)
				.add("R", recall)
				.toString();
	}

}
