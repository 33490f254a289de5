package com.dorsadex.nlp.uima.util;

/**
 * True positive, false positive and false negative counts of one evaluated element.
 */
public class ElementStatistics {

    private int tp;
    private int fp;
    private int fn;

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
}
