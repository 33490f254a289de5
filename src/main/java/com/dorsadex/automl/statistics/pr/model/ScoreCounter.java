/*
 * Tracks, for one score value, how many items were extracted and how many were correct; both
 * counters start at zero and each increment call adds one.
 */
package com.dorsadex.automl.statistics.pr.model;

import com.google.common.base.MoreObjects;

public class ScoreCounter {

  private double score;
  private int extracted;
  private int correct;

  public ScoreCounter(double score) {
    this.score = score;
  }

  public void incrementExtracted() {
    ++this.extracted;
  }

  public void incrementCorrect() {
    ++this.correct;
  }

  public double getScore() {
    return score;
  }

  public int getExtracted() {
    return extracted;
  }

  public int getCorrect() {
    return correct;
  }

  @Override
  public String toString() {
    // Only the score is printed, not the extracted or correct counts.
    return MoreObjects.toStringHelper(this)
        .add("Score", score)
        .toString();
  }
}
