/*
 * Runs the BIESO search on log probabilities, so path scores become sums of logs.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.security.InvalidParameterException;

/**
 * A BIESO logarithmic processor.
 */
public class SequenceOfBIESOTagsLogprobProcessor extends SequenceOfBIESOTagsProcessor {

    private static Double EPSILON = 1e-13;

    @Override
    protected double processScore(double score) throws InvalidParameterException {
        // Scores within 1e-13 of the range [0,1] are accepted; anything further out is rejected.
        if (score < -EPSILON || score > 1.0 + EPSILON) {
            throw new InvalidParameterException("Score in [0,1] range is expected");
        }

        // A score of 0 or below is raised to 1e-13, so log gives about -29.9 instead of negative
        // infinity.
        if (score <= 0) {
            score = EPSILON;
        }

        return Math.log(score);
    }

}
