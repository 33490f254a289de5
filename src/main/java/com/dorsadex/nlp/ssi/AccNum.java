/*
 * Holds an extracted value together with where it sits in the text it came from, its confidence
 * and its kind. Extractors fill it through the setters, and getRange and toString derive the span
 * view from start and end.
 */
package com.dorsadex.nlp.ssi;

/**
 * An entity found in a text: its value, its span [start, end) in the original text, the
 * confidence (0 to 100) and its kind.
 */
public class AccNum {

  /**
   * Kinds of entities, each with the named entity type it is tagged as.
   */
  public enum AccNumAttr {
    ACCOUNT_NUMBER("accountNumber"),
    BANK_NAME("bankName");

    /**
     * The entity type name getType hands out, e.g. "bankName" for BANK_NAME.
     */
    private final String type;

    AccNumAttr(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }
  }

  private String origStr;
  private String accNum;
  private int start;
  private int end;
  private int confidence;
  private AccNumAttr accNumAttr;

  /**
   * Locates a candidate in the original text; separators such as spaces, hyphens, dots or
   * parentheses may differ between the two (see {@link Utils#repairStrPos(String, String)}).
   *
   * @param str         original text
   * @param prematch    candidate value
   * @param yesnoAnswer whether the rule gives a yes/no answer; the candidate is located the same way
   * @return the entity, or null when the candidate does not occur in the text as a whole word
   */
  public static AccNum getAccNumInstance(String str, String prematch, boolean yesnoAnswer) {
    // pos[0] and pos[1] become start and end in str.
    int[] pos = Utils.repairStrPos(str, prematch);
    if (pos == null) {
      return null;
    }
    AccNum accNum = new AccNum();
    accNum.setOrigStr(str);
    // The stored value is the candidate as given, whose separators may differ from the text at
    // [start, end).
    accNum.setAccNum(prematch);
    accNum.setStart(pos[0]);
    accNum.setEnd(pos[1]);
    // Only text, value and span are set here: confidence stays 0 and the kind stays null.
    return accNum;
  }

  public String getOrigStr() {
    return origStr;
  }

  public void setOrigStr(String origStr) {
    this.origStr = origStr;
  }

  public String getAccNum() {
    return accNum;
  }

  public void setAccNum(String accNum) {
    this.accNum = accNum;
  }

  public int getStart() {
    return start;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getEnd() {
    return end;
  }

  public void setEnd(int end) {
    this.end = end;
  }

  public int getConfidence() {
    return confidence;
  }

  public void setConfidence(int confidence) {
    this.confidence = confidence;
  }

  public AccNumAttr getAccNumAttr() {
    return accNumAttr;
  }

  public void setAccNumAttr(AccNumAttr accNumAttr) {
    this.accNumAttr = accNumAttr;
  }

  public Range getRange() {
    // A new Range is made on every call, so two calls give equal but distinct objects.
    return new Range(start, end);
  }

  @Override
  public String toString() {
    // For example, an account number 12345 at [3, 8) prints "ACCOUNT_NUMBER 12345[3,8)".
    return accNumAttr + " " + accNum + getRange();
  }
}
