/*
 * Plain value holder for one point of a precision/recall curve: the confusion counts plus the
 * derived precision, recall, accuracy and rate. Fields are protected and have no setters, so only
 * this package and subclasses write them.
 */
package com.dorsadex.vds.statistics.math.pr.model;

/**
 * A precision/recall point with the counts it was computed from.
 */
public class Point {

	protected int tp;

	protected int fp;

	protected int fn;

	protected int tn;

	protected double precision;

	protected double recall;

	protected double accuracy;

	protected double rate;

	public Point() {
	}

	/**
	 * Counts, accuracy and rate stay 0 with this constructor.
	 */
	public Point(double precision, double recall) {
		this.precision = precision;
		this.recall = recall;
	}

	/**
	 * Copies all eight fields, so the copy can be changed without touching point.
	 */
	public Point(Point point) {
		this.tp = point.tp;
		this.fp = point.fp;
		this.fn = point.fn;
		this.tn = point.tn;
		this.precision = point.precision;
		this.recall = point.recall;
		this.accuracy = point.accuracy;
		this.rate = point.rate;
	}

	public int getTp() {
		return tp;
	}

	public int getFp() {
		return fp;
	}

	public int getFn() {
		return fn;
	}

	public int getTn() {
		return tn;
	}

	public double getPrecision() {
		return precision;
	}

	public double getRecall() {
		return recall;
	}
}
