/*
 * Mutable tally of extracted, gold and correct counts for one field, with value equality over all
 * three counts. PrPointCalculator reads such a counter from FieldResultCalculator and calls the
 * field TP only when the three counts are equal.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class ResultCounter {
    private int extracted;
    private int gold;
    private int correct;

    public ResultCounter() { //NOSONAR
    }

    /**
     * Arguments go in the order extracted, gold, correct, the same as of, not the gold-first order
     * of the getters.
     */
    public ResultCounter(int extracted, int gold, int correct) {
        this.extracted = extracted;
        this.gold = gold;
        this.correct = correct;
    }

    public void addGold() {
        gold++;
    }

    public void addExtracted() {
        extracted++;
    }

    public void addCorrect() {
        correct++;
    }

    public int getGold() {
        return gold;
    }

    public int getExtracted() {
        return extracted;
    }

    public int getCorrect() {
        return correct;
    }

    public static ResultCounter of(int extracted, int gold, int correct) {
        return new ResultCounter(extracted, gold, correct);
    }

    /**
     * Two counters holding the same three numbers are equal and hash alike, however they were
     * built.
     */
    @Override
    public boolean equals(Object o) { //NOSONAR
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultCounter that = (ResultCounter) o;

        if (!Objects.equals(extracted, that.extracted)) return false;
        if (!Objects.equals(gold, that.gold)) return false;
        return Objects.equals(correct, that.correct);
    }

    @Override
    public int hashCode() { //NOSONAR
        return Objects.hash(extracted, gold, correct);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("extracted", extracted)
                .add("gold", gold)
                .add("correct", correct)
                .toString();
    }
}
