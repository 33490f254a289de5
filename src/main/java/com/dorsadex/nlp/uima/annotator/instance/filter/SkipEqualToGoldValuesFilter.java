/*
 * Drops runs of context focus annotations whose joined text equals a gold's text but which are not
 * that gold's own annotations. Each gold gets a TokensToCandidateSequence tracker. filter walks
 * the context's focus annotations in list order and feeds each one to every tracker whose key
 * contains its text. It removes a completed run from the result unless the current token belongs
 * to a real gold; in that case it resets all trackers instead.
 */
package com.dorsadex.nlp.uima.annotator.instance.filter;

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

public class SkipEqualToGoldValuesFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    private static final String TOKENS_JOIN_DELIMITER = " ";

    public SkipEqualToGoldValuesFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
    }

    @Override
    public Set<FOCUS_T> filter(Document doc, SEARCH_T searchAnnotation) {
        List<FOCUS_T> focusList = doc.selectCovered(focusTClass, searchAnnotation);
        // Keyed by gold annotation, each with the focus annotations it covers.
        Map<CHUNK_TYPE, Collection<FOCUS_T>> focusToGolds = doc.indexCovered(scoredAnnotationClass, focusTClass);
        Set<FOCUS_T> result = new HashSet<>();

        Map<String, TokensToCandidateSequence<FOCUS_T>> goldValueToTokenSequenceMap = new HashMap<>();

        focusToGolds.forEach((goldAnnotation, focusTypeCollection) -> {
            String goldValue = focusTypeCollection.stream()
                    .map(Annotation::getCoveredText)
                    .collect(Collectors.joining(TOKENS_JOIN_DELIMITER));
            // Golds with equal joined text share one key, so the later put replaces the earlier
            // tracker.
            goldValueToTokenSequenceMap.put(goldValue, new TokensToCandidateSequence<>(focusTypeCollection));
        });

        List<FOCUS_T> goldValueBags = Collections.emptyList();
        boolean hasGoldBagsMismatch = false;

        for (FOCUS_T focusToken : focusList) {
            //check for token and gold bags match
            for (Map.Entry<String, TokensToCandidateSequence<FOCUS_T>> en : goldValueToTokenSequenceMap.entrySet()) {
                // Substring test on the space-joined text; a non-matching token clears that
                // tracker, so a run must be consecutive.
                if (en.getKey().contains(focusToken.getCoveredText())) {
                    if (!hasGoldBagsMismatch) {
                        hasGoldBagsMismatch = en.getValue().containsInGoldSequence(focusToken);
                    }
                    List<FOCUS_T> focusBags = en.getValue().checkTokenSequence(focusToken);
                    // keep the bag with the larger number of tokens; on a tie the latest bag is taken.
                    goldValueBags = focusBags.size() < goldValueBags.size() ? goldValueBags : focusBags;
                }
                else {
                    en.getValue().clearCandidates();
                }
            }

            result.add(focusToken);

            // Example: tokens "New" and "York" outside a gold "New York" complete a bag at "York",
            // so both leave the result; the gold's own tokens set the flag and stay.
            if (!goldValueBags.isEmpty() && !hasGoldBagsMismatch) {
                result.removeAll(goldValueBags);
            }

            // if a token of an actual gold sequence was met, then reset all trackers
            if (hasGoldBagsMismatch) {
                goldValueToTokenSequenceMap.forEach((goldValue, tas) -> tas.clearCandidates());
                hasGoldBagsMismatch = false;
            }
            goldValueBags.clear();
        }
        return result;
    }
}
