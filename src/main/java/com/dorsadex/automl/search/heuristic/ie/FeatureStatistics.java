/*
 * Two counters that grow either by one event at a time or by counts added in bulk.
 */
package com.dorsadex.automl.search.heuristic.ie;

/**
 * How often a feature fired on gold elements (tp) and on elements outside the fields (fp).
 */
public class FeatureStatistics {

    private int tp;
    private int fp;

    public void add(TargetAnnotationType annotationType) {
        // Every type other than GOLD, null included, counts as fp.
        if (annotationType == TargetAnnotationType.GOLD) {
            tp++;
        } else {
            fp++;
        }
    }

    public void add(int tp, int fp) {
        this.tp += tp;
        this.fp += fp;
    }

    public int getTp() {
        return tp;
    }

    public int getFp() {
        return fp;
    }
}
