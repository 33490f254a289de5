/*
 * Holds the extracted, gold and correct counts for one accuracy value and derives recall from
 * them; the counts are mutable so one row can take another row's counts.
 */
package com.dorsadex.automl.statistics.pr.model;

import java.util.Objects;

public class AccuracyInfo {

  private double accuracy;
  private int extracted;
  private int gold;
  private int correct;

  /**
   * The accuracy argument is a boxed Double that is unboxed here, so passing null throws
   * NullPointerException.
   */
  public AccuracyInfo(Double accuracy, int extracted, int gold, int correct) {
    this.accuracy = accuracy;
    this.extracted = extracted;
    this.gold = gold;
    this.correct = correct;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccuracyInfo that = (AccuracyInfo) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
    return Double.compare(that.accuracy, accuracy) == 0 &&
        extracted == that.extracted &&
        gold == that.gold &&
        correct == that.correct;
  }

  @Override
  public int hashCode() {
    return Objects.hash(accuracy, extracted, gold, correct);
  }

  /**
   * Recall is correct divided by gold, e.g. 3 correct of 4 gold gives 0.75; if either count is
   * zero or negative it returns 0.0 instead of dividing.
   */
  public double getRecall() {
    if (this.correct > 0 && this.gold > 0) {
      return 1.0 * this.correct / this.gold;
    }
    return 0.0;
  }

  public double getAccuracy() {
    return this.accuracy;
  }

  public void setAccuracy(double accuracy) {
    this.accuracy = accuracy;
  }

  public int getExtracted() {
    return this.extracted;
  }

  public void setExtracted(int extracted) {
    this.extracted = extracted;
  }

  public int getGold() {
    return this.gold;
  }

  public void setGold(int gold) {
    this.gold = gold;
  }

  public int getCorrect() {
    return this.correct;
  }

  public void setCorrect(int correct) {
    this.correct = correct;
  }
}
