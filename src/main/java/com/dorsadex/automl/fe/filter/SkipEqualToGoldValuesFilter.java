/*
 * Keeps the focus elements inside the search element but drops any run of consecutive elements
 * whose joined text equals a gold value, unless the elements are themselves tokens of a gold
 * chunk. Every scored chunk in the whole document becomes a TokensToCandidateSequence, keyed by
 * its token texts joined with spaces. Each focus element is fed in order to the sequences whose
 * key contains its text, and the other sequences have their partial runs reset.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SkipEqualToGoldValuesFilter<S extends Element, F extends Element, C extends Chunk> extends BaseElementFilter<S, F, C> {
    private static final String TOKENS_JOIN_DELIMITER = " ";

    public SkipEqualToGoldValuesFilter(Class<S> searchTClass, Class<F> focusTClass, Class<C> scoredElementClass) {
        super(searchTClass, focusTClass, scoredElementClass);
    }

    @Override
    public Set<F> filter(Document doc, S searchTElement) {
        List<F> focusElementsList = doc.findCovered(focusTClass, searchTElement);
        Map<C, Collection<F>> goldTokenSequences = doc.findAllCovered(scoredElementClass, focusTClass);

        Map<String, TokensToCandidateSequence> candidatesMap = new HashMap<>();
        // Chunks with the same joined text share one key, so the later chunk replaces the earlier
        // one in the map.
        goldTokenSequences.values().forEach(v -> candidatesMap.put(v.stream().map(F::getText).collect(Collectors.joining(TOKENS_JOIN_DELIMITER)),
                new TokensToCandidateSequence<F>(v)));

        List<F> curGoldSequence = new ArrayList<>();
        boolean containsInGoldSequence = false;
        Set<F> filteredFocusElements = new HashSet<>();

        for (F focusElement : focusElementsList) {
            for (Map.Entry<String, TokensToCandidateSequence> entry : candidatesMap.entrySet()) {
                if (entry.getKey().contains(focusElement.getText())) {
                    containsInGoldSequence = containsInGoldSequence
                            || entry.getValue().containsInGoldSequence(focusElement);
                    List<F> curCandidateSequence = entry.getValue().checkTokenSequence(focusElement);
                    // The longest run completed by this element wins; on equal sizes the later
                    // entry's run replaces the earlier one.
                    curGoldSequence = curCandidateSequence.size() < curGoldSequence.size() ? curGoldSequence : curCandidateSequence;
                } else {
                    entry.getValue().clearCandidates();
                }
            }

            filteredFocusElements.add(focusElement);
            // For gold tokens "New","York" met elsewhere as "New" then "York", the second
            // completes "NewYork" and both elements are removed, although "New" was added a step
            // earlier.
            if (!curGoldSequence.isEmpty() && !containsInGoldSequence) {
                filteredFocusElements.removeAll(curGoldSequence);
            }
            // A gold token resets every candidate run, so the gold occurrence itself can never
            // complete a run and be removed.
            if (containsInGoldSequence) {
                candidatesMap.forEach((k, v) -> v.clearCandidates());
                containsInGoldSequence = false;
            }
            curGoldSequence.clear();
        }

        return filteredFocusElements;
    }
}
