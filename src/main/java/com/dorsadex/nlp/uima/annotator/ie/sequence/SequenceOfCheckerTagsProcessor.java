/*
 * Labels each word on its own as S-correct or S-incorrect, taking whichever score is larger in
 * absolute value.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chooses, for each word, between "S-correct" and "S-incorrect" by the larger absolute score.
 */
public class SequenceOfCheckerTagsProcessor implements ISequenceOfTagsProcessor {

    @Override
    public List<Outcome> process(final List<Map<String, Double>> maxent) {
        List<Outcome> outcomes = new ArrayList<>();

        // set any value here, can affect results
        final double defaultValue = getDefaultValue();

        for (Map<String, Double> uw : maxent) {
            // A label absent from the map takes getDefaultValue(), and only its absolute value is
            // compared.
            double vpositive = uw.getOrDefault("S-correct", defaultValue);
            double vnegative = uw.getOrDefault("S-incorrect", defaultValue);

            // Example: S-correct -0.9 and S-incorrect 0.5 give S-correct with score -0.9; equal
            // magnitudes give S-incorrect.
            if (Math.abs(vpositive) > Math.abs(vnegative)) {
                outcomes.add(new Outcome("S-correct", vpositive));

            } else {
                outcomes.add(new Outcome("S-incorrect", vnegative));
            }
        }

        return outcomes;
    }

    protected double getDefaultValue() {
        return -Double.MAX_VALUE;
    }

}
