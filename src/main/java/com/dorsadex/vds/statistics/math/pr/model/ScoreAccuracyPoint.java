/*
 * Pairs one classifier score with an accuracy. The score is fixed after construction, while
 * setAccuracy can replace the accuracy.
 */
package com.dorsadex.vds.statistics.math.pr.model;

import com.google.common.base.MoreObjects;

/**
 * A classifier score with the accuracy observed at it: one training sample of a score-to-accuracy
 * model.
 */
public class ScoreAccuracyPoint {

	private double score;

	private double accuracy;

	/**
	 * Callable only inside this class, and it leaves both values at 0.
	 */
	private ScoreAccuracyPoint() {
	}

	public ScoreAccuracyPoint(double score, double accuracy) {
		this.score = score;
		this.accuracy = accuracy;
	}

	public double getScore() {
		return score;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public String toString() {
		// Prints as ScoreAccuracyPoint{score=0.8, accuracy=0.9}.
		return MoreObjects.toStringHelper(this)
				.add("score", score)
				.add("accuracy", accuracy)
				.toString();
	}
}
