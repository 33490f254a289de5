package com.dorsadex.nlp.uima.annotator.instance.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Tracks consecutive focus tokens whose texts, concatenated without separators, spell one gold
 * value. Example: gold tokens "New" and "York" give goldValue "NewYork"; feeding "New" and then
 * "York" returns both tokens.
 */
public class TokensToCandidateSequence<FOCUS_T extends Annotation> {
    private final List<FOCUS_T> tokenSequence;
    private final String goldValue;
    private final List<FOCUS_T> candidateSequence;

    public TokensToCandidateSequence(Collection<FOCUS_T> tokens) {
        this.tokenSequence = new ArrayList<>(tokens);
        this.candidateSequence = new ArrayList<>();
        this.goldValue = tokens.stream()
            .map(Annotation::getCoveredText)
            .collect(Collectors.joining());
    }

    public void clearCandidates() {
        candidateSequence.clear();
    }

    public List<FOCUS_T> checkTokenSequence(FOCUS_T token) {
        String currentCandidate = Stream.concat(candidateSequence.stream(), Stream.of(token))
            .map(Annotation::getCoveredText)
            .collect(Collectors.joining());

        // Whitespace between tokens is ignored, so token boundaries need not match the gold's own
        // boundaries.
        if (Objects.equals(currentCandidate, goldValue)) {
            // the candidate sequence with this token matches the gold value
            candidateSequence.add(token);
            // copy of valid bag to be returned
            List<FOCUS_T> validGoldBag = new ArrayList<>(candidateSequence);
            candidateSequence.clear();
            return validGoldBag;
        }
        else if (goldValue.startsWith(currentCandidate)) {
            // more tokens expected to satisfy token-to-gold condition
            candidateSequence.add(token);
        }
        else {
            // token candidate starts another sequence, always clear and construct new sequence from this token
            candidateSequence.clear();
            // The restarted candidate holds this token only when its text is a prefix of the gold.
            if (goldValue.startsWith(token.getCoveredText())) {
                candidateSequence.add(token);
            }
        }
        // no complete bag matched the gold value yet
        return Collections.emptyList();
    }

    /**
     * Matches by the annotation itself, not by its text, so only the gold's own tokens count.
     */
    public boolean containsInGoldSequence(FOCUS_T token) {
        return tokenSequence.contains(token);
    }
}
