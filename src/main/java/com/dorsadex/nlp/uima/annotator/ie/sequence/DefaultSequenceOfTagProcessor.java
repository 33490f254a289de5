/*
 * Picks the single highest-scoring tag for each word on its own, with no constraint between
 * neighbouring words, and reports tag N as O.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A processor that takes the best tags according to provided scores.
 */
public class DefaultSequenceOfTagProcessor implements ISequenceOfTagsProcessor {

    public DefaultSequenceOfTagProcessor() {
    }

    @Override
    public List<Outcome> process(final List<Map<String, Double>> maxent) {
        List<Outcome> outcomes = new ArrayList<>();
        for (Map<String, Double> us : maxent) {
            // A word with an empty score map yields no outcome, so the result can be shorter than
            // the input.
            us.entrySet().stream().max(Comparator.comparingDouble(Map.Entry::getValue)).map(this::mapToOutcome)
                    .ifPresent(outcomes::add);
        }

        return outcomes;
    }

    /**
     * Protected so subclasses can change how the winning tag is named or scored.
     */
    protected Outcome mapToOutcome(Map.Entry<String, Double> e) {
        String name = e.getKey();
        if ("N".equals(name)) {
            name = "O"; // N is treated as O
        }

        return new Outcome(name, e.getValue());
    }

}
