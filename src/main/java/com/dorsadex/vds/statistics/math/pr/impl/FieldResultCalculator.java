/*
 * Counts extracted, correct and gold field results for one score threshold, where "O" marks an
 * empty value.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.Collection;

public class FieldResultCalculator {
    public static final String OUTSIDE = "O";

    public ResultCounter calculate(Collection<FieldResult> fieldResults, Double threshold) {
        ResultCounter counter = new ResultCounter();

        for(FieldResult fieldResult: fieldResults) {
            Double extractedScore = fieldResult.getExtractedScore();
            // Only a non-"O" extraction with a non-null score at or above the threshold counts as
            // extracted, and only such extractions can be correct.
            if(!OUTSIDE.equals(fieldResult.getExtracted()) && extractedScore != null && extractedScore >= threshold) {
                counter.addExtracted();

                if(fieldResult.getExtracted().equals(fieldResult.getGold())) {
                    counter.addCorrect();
                }
            }

            // Gold is counted regardless of the threshold, so the threshold changes the extracted
            // and correct counts but not gold.
            if(!OUTSIDE.equals(fieldResult.getGold())) {
                counter.addGold();
            }
        }

        return counter;
    }
}
