package com.dorsadex.automl.fe.filter;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Skips negative examples whose token sequence is equal to a gold value.
 * Each token is kept, but once a sequence of tokens forms a gold value
 * and no token of a gold annotation was met, that sequence is dropped.
 * Meeting a token of a gold annotation resets all collected sequences.
 */
@Deprecated
public class SkipEqualToGoldValuesFilterDeprecated<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends
        BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    private static final String TOKENS_JOIN_DELIMITER = " ";

    public SkipEqualToGoldValuesFilterDeprecated(Class<SEARCH_T> searchTClass,
                                                 Class<FOCUS_T> focusTClass,
                                                 Class<CHUNK_TYPE> scoredAnnotationClass) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
    }

    @Override
    public Set<FOCUS_T> filter(Document document, SEARCH_T searchAnnotation) {
        // Gold sequences come from every scored annotation in the document, not only those inside
        // the search annotation.
        final List<FOCUS_T> tokens = document.selectCovered(focusTClass, searchAnnotation);
        final Map<CHUNK_TYPE, Collection<FOCUS_T>> goldAnnotations = document.indexCovered(scoredAnnotationClass, focusTClass);

        final Set<FOCUS_T> result = new HashSet<>();
        final Map<String, TokensToCandidateSequenceDeprecated<FOCUS_T>> candidates = new HashMap<>();

        // Candidates are keyed by gold tokens joined with a space. Two gold annotations with the
        // same text share one entry, and the later one wins.
        goldAnnotations.values().forEach(
                annotations -> {
                    final String value = annotations.stream().map(FOCUS_T::getCoveredText).collect(Collectors.joining(TOKENS_JOIN_DELIMITER));
                    candidates.put(value, new TokensToCandidateSequenceDeprecated<>(annotations));
                });
        List<FOCUS_T> calculatedSequence = Collections.emptyList();
        boolean isGold = false;
        for (FOCUS_T token : tokens) {
            for (Map.Entry<String, TokensToCandidateSequenceDeprecated<FOCUS_T>> entry : candidates.entrySet()) {
                // This is a substring test on the key. A token whose text occurs anywhere in a
                // gold value advances that candidate; any other token resets it.
                if (entry.getKey().contains(token.getCoveredText())) {
                    //On any TP we record RULE to not skip token sequences (reset flag)
                    isGold = isGold || entry.getValue().containsInGoldSequence(token);

                    final List<FOCUS_T> sequence = entry.getValue().checkTokenSequence(token);
                    // When this token completes several sequences, only the longest is kept.
                    calculatedSequence = sequence.size() < calculatedSequence.size() ? calculatedSequence : sequence;
                } else {
                    //reset state on any FP - any gold value should not have FP inside
                    entry.getValue().clearCandidates();
                }
            }

            // The current token is always added. Removal drops only tokens of a completed
            // sequence, which may include earlier tokens.
            result.add(token);

            //We skip a completed sequence equal to a gold value unless a gold token was met
            if (!calculatedSequence.isEmpty() && !isGold) {
                result.removeAll(calculatedSequence);
            }
            //We needs to reset current entries
            if (isGold) {
                // After a gold token, all partial sequences restart, so no sequence spanning the
                // gold is dropped.
                candidates.forEach((s, seq) -> seq.clearCandidates());
                isGold = false;
            }
            //Dropping state for storing sequences - we could find new sequence in the future
            calculatedSequence.clear();
        }
        return result;
    }
}
