/*
 * Pairs an accuracy with the automation rate reached at it, with chainable setters, a copy
 * constructor and equality based on both values.
 */
package com.dorsadex.automl.statistics.pr.model;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class AutomationRateChartPoint {

  /**
   * Accuracy of the model
   */
  protected double accuracy;

  /**
   * Automation rate for the specified accuracy
   */
  protected double rate;

  /**
   * Both values stay at their default of 0.0.
   */
  public AutomationRateChartPoint() {
  }

  public AutomationRateChartPoint(double accuracy, double rate) {
    this.accuracy = accuracy;
    this.rate = rate;
  }

  /**
   * Copies both values from the given point; a null argument throws NullPointerException.
   */
  public AutomationRateChartPoint(AutomationRateChartPoint p) {
    this.accuracy = p.getAccuracy();
    this.rate = p.getRate();
  }

  public double getAccuracy() {
    return accuracy;
  }

  /**
   * Setters return this so calls can be chained, e.g. point.setAccuracy(0.5).setRate(0.8).
   */
  public AutomationRateChartPoint setAccuracy(double accuracy) {
    this.accuracy = accuracy;
    return this;
  }

  public double getRate() {
    return rate;
  }

  public AutomationRateChartPoint setRate(double rate) {
    this.rate = rate;
    return this;
  }

  public static AutomationRateChartPoint of(double accuracy, double rate) {
    return new AutomationRateChartPoint(accuracy, rate);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AutomationRateChartPoint point = (AutomationRateChartPoint) o;
    // Objects.equals boxes the doubles, so this follows Double.equals: NaN equals NaN, and 0.0
    // differs from -0.0.
    return Objects.equals(accuracy, point.accuracy) &&
        Objects.equals(rate, point.rate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(accuracy, rate);
  }

  @Override
  public String toString() {
    // Uses Guava's toStringHelper, producing text such as AutomationRateChartPoint{Accuracy=0.5,
    // Rate=0.8}.
    return MoreObjects.toStringHelper(this)
        .add("Accuracy", accuracy)
        .add("Rate", rate)
        .toString();
  }
}
