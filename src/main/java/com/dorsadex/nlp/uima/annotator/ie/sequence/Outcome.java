/*
 * Immutable pair of an outcome name and its score; toString gives name:score, for example
 * B-ADDR:0.8.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

/**
 * The outcome a sequence processor chose for one element of the sequence, with its score.
 */
public class Outcome {

    private final String name;
    private final double score;

    public Outcome(String name, double score) {
        this.name = name;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return name + ":" + score;
    }
}
