/*
 * Document outcomes; a higher priority wins when field outcomes combine, with TN lowest.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

public enum ResultType {
    TP(1), FP(2), FN(3), TN(0);

    private int priority;

    ResultType(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
