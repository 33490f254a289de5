/*
 * Holds one document-level precision/recall point, adding accuracy, a rate and a Thresholds
 * reference to the counts and ratios kept in Point. Every setter writes one field and returns
 * this, so a point is filled by chaining after the no-arg constructor or of(precision, recall).
 * Equality and hashing use only precision, recall, accuracy and rate, so points that differ just
 * in counts or thresholds compare equal and hash alike.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class DocumentPoint extends Point {

	protected double accuracy;

	protected double rate;

	private Thresholds thresholds;

	public DocumentPoint() {
	}

	private DocumentPoint(double precision, double recall) {
		this.precision = precision;
		this.recall = recall;
	}

	/**
	 * Copies accuracy and rate by value but shares the same Thresholds instance, so changes made
	 * to that object through one point show through the other.
	 */
	public DocumentPoint(DocumentPoint dp) {
		super(dp);
		this.accuracy = dp.getAccuracy();
		this.rate = dp.getRate();
		this.thresholds = dp.getThresholds();
	}

	public DocumentPoint setPrecision(double precision) {
		this.precision = precision;
		return this;
	}

	public DocumentPoint setRecall(double recall) {
		this.recall = recall;
		return this;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public DocumentPoint setAccuracy(double accuracy) {
		this.accuracy = accuracy;
		return this;
	}

	public double getRate() {
		return rate;
	}

	public DocumentPoint setRate(double rate) {
		this.rate = rate;
		return this;
	}

	public DocumentPoint setTp(int tp) {
		this.tp = tp;
		return this;
	}

	public DocumentPoint setFp(int fp) {
		this.fp = fp;
		return this;
	}

	public DocumentPoint setFn(int fn) {
		this.fn = fn;
		return this;
	}

	public DocumentPoint setTn(int tn) {
		this.tn = tn;
		return this;
	}

	public Thresholds getThresholds() {
		return thresholds;
	}

	public DocumentPoint setThresholds(Thresholds thresholds) {
		this.thresholds = thresholds;
		return this;
	}

	public static DocumentPoint of(double precision, double recall) {
		return new DocumentPoint(precision, recall);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// The exact class check means an instance of a subclass is never equal to a DocumentPoint,
		// even when all four compared values match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DocumentPoint other = (DocumentPoint) o;
		// Objects.equals boxes each double, so Double.equals rules apply: NaN equals NaN and 0.0
		// differs from -0.0, which keeps equals consistent with hashCode.
		return Objects.equals(precision, other.precision)
				&& Objects.equals(recall, other.recall)
				&& Objects.equals(accuracy, other.accuracy)
				&& Objects.equals(rate, other.rate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(precision, recall, accuracy, rate);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("P", precision)
				.add("R", recall)
				.add("A", accuracy)
				.add("Rate", rate)
				.toString();
	}

}
