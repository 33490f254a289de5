package com.dorsadex.automl.fe.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Tracks one gold value and the tokens that may be spelling it out in the current token stream.
 */
@Deprecated
public class TokensToCandidateSequenceDeprecated<FOCUS_T extends Annotation> {
    private final List<FOCUS_T> tokenSequence;
    private final String goldValue;
    private final List<FOCUS_T> candidateSequence;

    public TokensToCandidateSequenceDeprecated(Collection<FOCUS_T> initialSequence) {
        this.tokenSequence = new ArrayList<>(initialSequence);
        this.candidateSequence = new ArrayList<>();
        // Texts are joined with no delimiter, so gold tokens "New" and "York" must match
        // "NewYork".
        this.goldValue = initialSequence.stream().map(FOCUS_T::getCoveredText).collect(Collectors.joining());
    }

    public void clearCandidates() {
        candidateSequence.clear();
    }

    /**
     * Returns the completed tokens when the candidate plus this token equals the gold value,
     * otherwise an empty list. A mismatch restarts the candidate with this token alone, if its
     * text is a prefix of the gold value.
     */
    public List<FOCUS_T> checkTokenSequence(FOCUS_T token) {
        final String candidateText = Stream.concat(candidateSequence.stream(), Stream.of(token))
                .map(FOCUS_T::getCoveredText).collect(Collectors.joining());

        if (Objects.equals(candidateText, goldValue)) {
            candidateSequence.add(token);
            final ArrayList<FOCUS_T> resultTokenSequence = new ArrayList<>(candidateSequence);
            candidateSequence.clear();
            //sequence is completed
            return resultTokenSequence;
        } else if (goldValue.startsWith(candidateText)) {
            //sequence may be completed in the future
            candidateSequence.add(token);
        } else {
            candidateSequence.clear();
            if (goldValue.startsWith(token.getCoveredText())) {
                candidateSequence.add(token);
            }
        }
        return Collections.emptyList();
    }

    public boolean containsInGoldSequence(FOCUS_T token) {
        // Compares annotations, not their text.
        return tokenSequence.contains(token);
    }
}
