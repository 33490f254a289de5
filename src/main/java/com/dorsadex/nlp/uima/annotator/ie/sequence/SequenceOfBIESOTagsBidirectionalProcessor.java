/*
 * Runs the inherited decoder twice on the same per-word tag scores and returns one of the two
 * outcome lists; both are indexed word by word, like the input.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the BIESO sequence both left to right and right to left (the reversed sequence, with B
 * and E swapped, so that the same transition rules apply) and keeps the decoding with the higher
 * total score; the left-to-right one wins ties. Used for long fields such as full addresses, whose
 * end is often clearer than their beginning.
 */
public class SequenceOfBIESOTagsBidirectionalProcessor extends SequenceOfBIESOTagsProcessor {

    @Override
    public List<Outcome> process(final List<Map<String, Double>> tagsScoresOnWords) {
        List<Outcome> forward = super.process(tagsScoresOnWords);

        List<Map<String, Double>> reversed = new ArrayList<>();
        for (Map<String, Double> scores : tagsScoresOnWords) {
            Map<String, Double> swapped = new HashMap<>();
            // Example: scores {B-X: 0.7, O: 0.2} become {E-X: 0.7, O: 0.2}; only the first
            // character changes, so scores are never merged.
            scores.forEach((tag, score) -> swapped.put(swapBeginEnd(tag), score));
            reversed.add(swapped);
        }
        Collections.reverse(reversed);

        List<Outcome> backward = new ArrayList<>();
        // Outcomes of the reversed run are swapped back and then reversed again, so that index i
        // once more refers to word i of the input.
        for (Outcome outcome : super.process(reversed)) {
            backward.add(new Outcome(swapBeginEnd(outcome.getName()), outcome.getScore()));
        }
        Collections.reverse(backward);

        // Strict greater-than keeps forward on equal totals. Example: forward 2.1 and backward 2.4
        // returns backward.
        return totalScore(backward) > totalScore(forward) ? backward : forward;
    }

    private static double totalScore(List<Outcome> outcomes) {
        return outcomes.stream().mapToDouble(Outcome::getScore).sum();
    }

    private static String swapBeginEnd(String tag) {
        // Null and empty tags pass through unchanged.
        if (tag == null || tag.isEmpty()) {
            return tag;
        }
        char first = tag.charAt(0);
        if (first == 'B') {
            return 'E' + tag.substring(1);
        }
        if (first == 'E') {
            return 'B' + tag.substring(1);
        }
        return tag;
    }
}
