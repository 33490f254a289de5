/*
 * Drops a search element completely when every gold chunk value in it has already been used, and
 * otherwise returns all focus elements inside it. Gold values are the trimmed texts of the scored
 * chunks covered by the search element. They are compared against the usedGolds set handed in by
 * the caller and held by reference.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class IgnoreSameDocumentFilter<S extends Element, F extends Element, C extends Chunk> extends BaseElementFilter<S, F, C> {

    private Set<String> usedGolds;

    public IgnoreSameDocumentFilter(Class<S> searchTClass,
                                    Class<F> focusTClass,
                                    Class<C> scoredElementClass,
                                    Set<String> usedGolds) {
        super(searchTClass, focusTClass, scoredElementClass);
        this.usedGolds = usedGolds;
    }

    @Override
    public Set<F> filter(Document doc, S searchTElement) {
        Set<String> curDocGolds = doc.findCovered(scoredElementClass, searchTElement).stream()
                .map(e -> e.getText().trim())
                .collect(Collectors.toSet());
        // A search element with no scored chunks gives an empty set, which containsAll always
        // accepts, so that element is dropped too.
        if(usedGolds.containsAll(curDocGolds)) {
            return Collections.emptySet();
        }
        return new HashSet<>(doc.findCovered(focusTClass, searchTElement));
    }
}
