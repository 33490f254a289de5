/*
 * Tallies of extractions and correct extractions at one truncated score, filled by
 * ScoreAccuracyMapper while it scans field results and then summed into running totals; toString
 * shows only the score.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.google.common.base.MoreObjects;

class ScoreCounter {
    private double score;
    private int extracted;
    private int correct;

    ScoreCounter(double score) {
        this.score = score;
    }

    void incrementExtracted() {
        extracted++;
    }

    void incrementCorrect() {
        correct++;
    }


    double getScore() {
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
        return MoreObjects.toStringHelper(this)
                .add("Score", score)
                .toString();
    }
}
