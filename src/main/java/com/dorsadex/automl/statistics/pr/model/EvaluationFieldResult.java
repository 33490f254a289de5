/*
 * Describes one field's evaluation outcome: the extracted and gold labels, their text values, a
 * fold name and a map of scores keyed by label. Setters return this so a result can be built in
 * one chained expression, and the of factories create results whose extracted label can be looked
 * up in the scores map through getExtractedScore.
 */
package com.dorsadex.automl.statistics.pr.model;

import java.util.Collections;
import java.util.Map;

public class EvaluationFieldResult {

  private String name;
  private String extracted;
  private String gold;
  private String extractedValue;
  private String goldValue;
  private String foldName;
  private Map<String, Double> scores;

  /**
   * Gson, used by the JSON reader, can create instances through this constructor and then fill the
   * fields by reflection.
   */
  public EvaluationFieldResult() {
  }

  /**
   * Leaves extractedValue, goldValue and foldName null; within this class it is called only by the
   * map-taking of factory.
   */
  private EvaluationFieldResult(String name, String extracted, String gold, Map<String, Double> scores) {
    this.name = name;
    this.gold = gold;
    this.extracted = extracted;
    this.scores = scores;
  }

  public String getName() {
    return name;
  }

  public EvaluationFieldResult setName(String name) {
    this.name = name;
    return this;
  }

  public String getExtracted() {
    return extracted;
  }

  public EvaluationFieldResult setExtracted(String extracted) {
    this.extracted = extracted;
    return this;
  }

  public String getGold() {
    return gold;
  }

  public EvaluationFieldResult setGold(String gold) {
    this.gold = gold;
    return this;
  }

  public String getExtractedValue() {
    return extractedValue;
  }

  public EvaluationFieldResult setExtractedValue(String extractedValue) {
    this.extractedValue = extractedValue;
    return this;
  }

  public String getGoldValue() {
    return goldValue;
  }

  public EvaluationFieldResult setGoldValue(String goldValue) {
    this.goldValue = goldValue;
    return this;
  }

  public String getFoldName() {
    return foldName;
  }

  public EvaluationFieldResult setFoldName(String foldName) {
    this.foldName = foldName;
    return this;
  }

  public Map<String, Double> getScores() {
    return scores;
  }

  public EvaluationFieldResult setScores(Map<String, Double> scores) {
    this.scores = scores;
    return this;
  }

  /**
   * Replaces the whole map with an immutable one-entry map, so calling put on the map from
   * getScores() afterwards throws UnsupportedOperationException.
   */
  public EvaluationFieldResult setScores(String key, Double value) {
    this.scores = Collections.singletonMap(key, value);
    return this;
  }

  /**
   * Same as setScores(String, Double) for a score given as BigDecimal, e.g. a Field score; a null
   * score is kept as null.
   */
  public EvaluationFieldResult setScores(String key, java.math.BigDecimal value) {
    return setScores(key, value == null ? null : value.doubleValue());
  }

  public Double getScore(String key) {
    // Returns null for a missing key, but throws NullPointerException if no scores map was ever
    // set.
    return this.scores.get(key);
  }

  /**
   * Uses the extracted label as the key, e.g. extracted "A" with scores {A=0.9, B=0.1} returns
   * 0.9; a label not in the map gives null.
   */
  public Double getExtractedScore() {
    return this.scores.get(this.extracted);
  }

  public static EvaluationFieldResult of(String name, String extracted, String gold, double score) {
    // Stores the single score under the extracted label, so getExtractedScore returns exactly this
    // value.
    return of(name, extracted, gold, Collections.singletonMap(extracted, score));
  }

  public static EvaluationFieldResult of(String fieldName, String fieldValue, String goldValue,
      Map<String, Double> scores) {
    return new EvaluationFieldResult(fieldName, fieldValue, goldValue, scores);
  }

}
