/*
 * Tracks, for one gold value, a run of consecutive focus elements whose texts, concatenated
 * without a delimiter, spell that value. Callers feed elements one by one to checkTokenSequence,
 * which grows, completes or restarts the run held in candidateSequence, and they reset it with
 * clearCandidates. The gold's own tokens are kept for membership tests.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TokensToCandidateSequence<F extends Element> {

    private final List<F> tokenSequence;
    private final String goldValue;
    private final List<F> candidateSequence;

    public TokensToCandidateSequence(Collection<F> goldValueSequence) {
        this.tokenSequence = new ArrayList<>(goldValueSequence);
        this.candidateSequence = new ArrayList<>();
        this.goldValue = goldValueSequence.stream().map(F::getText).collect(Collectors.joining());
    }

    public void clearCandidates() {
        this.candidateSequence.clear();
    }

    public List<F> checkTokenSequence(F focusElement) {
        String joinedCandidates = Stream.concat(candidateSequence.stream(), Stream.of(focusElement))
                                        .map(F::getText)
                                        .collect(Collectors.joining());
        // Exact match is tested before the prefix case because a full match is also a prefix. For
        // gold "NewYork", feeding "New" then "York" returns [New, York] and empties the run.
        if (Objects.equals(joinedCandidates, goldValue)) {
            candidateSequence.add(focusElement);
            List<F> result = new ArrayList<>(candidateSequence);
            candidateSequence.clear();
            return result;
        } else if (goldValue.startsWith(joinedCandidates)) {
            candidateSequence.add(focusElement);
        } else {
            // On a mismatch the run restarts from this element, if its text is a prefix of the gold.
            candidateSequence.clear();
            if (goldValue.startsWith(focusElement.getText())) {
                candidateSequence.add(focusElement);
            }
        }
        return Collections.emptyList();
    }

    public boolean containsInGoldSequence(F element) {
        return tokenSequence.contains(element);
    }
}
