/*
 * Holds the four confusion counts of one element. Each setter returns the same object, so all
 * counts can be set in one chain, e.g. new ElementStatistics().setTp(3).setFp(1).
 */
package com.dorsadex.nlp.uima.util;

/**
 * True positive, false positive, false negative and true negative counts of one evaluated element.
 */
public class ElementStatistics {

    /**
     * Counts start at 0 until a setter runs; nothing checks that a value is non-negative.
     */
    private int tp;
    private int fp;
    private int fn;
    private int tn;

    public int getTp() {
        return tp;
    }

    public ElementStatistics setTp(int tp) {
        this.tp = tp;
        return this;
    }

    public int getFp() {
        return fp;
    }

    public ElementStatistics setFp(int fp) {
        this.fp = fp;
        return this;
    }

    public int getFn() {
        return fn;
    }

    public ElementStatistics setFn(int fn) {
        this.fn = fn;
        return this;
    }

    public int getTn() {
        return tn;
    }

    public ElementStatistics setTn(int tn) {
        this.tn = tn;
        return this;
    }
}
