/*
 * A plain carrier for one precision/recall pair, filled either through the two-argument
 * constructor or by Gson in WfbiClient; it has getters but no setters.
 */
package com.dorsadex.nlp.uima.wfbi;

import java.math.BigDecimal;

/**
 * DTO, describes calculated precision/recall
 *
 */
public class Point {
    private BigDecimal precision;
    private BigDecimal recall;

    public Point(BigDecimal precision, BigDecimal recall) {
        this.precision = precision;
        this.recall = recall;
    }

    /**
     * Leaves both values null; Gson can use this constructor and then set the fields reflectively.
     */
    public Point() {
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    public BigDecimal getRecall() {
        return recall;
    }

    @Override
    public String toString() {
        return "Point{" +
                "precision=" + precision +
                ", recall=" + recall +
                '}';
    }
}
