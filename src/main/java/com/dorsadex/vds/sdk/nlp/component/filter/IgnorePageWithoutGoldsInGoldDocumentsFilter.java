/*
 * Restricts the page-without-golds filtering to documents that carry gold chunks at all.
 */
package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link IgnorePageWithoutGoldsFilter} applied to gold documents only: a document without any gold
 * chunk keeps all its focus elements.
 */
public class IgnorePageWithoutGoldsInGoldDocumentsFilter<S extends Element, F extends Element, C extends Chunk>
        extends IgnorePageWithoutGoldsFilter<S, F, C> {

    public IgnorePageWithoutGoldsInGoldDocumentsFilter(Class<F> focusTClass, Class<C> scoredElementClass) {
        super(focusTClass, scoredElementClass);
    }

    @Override
    public Set<F> filter(Document doc, S searchTElement) {
        // A document with no scored element anywhere returns every focus element covered by the
        // search element, in a new mutable set; only documents with at least one gold chunk go
        // through the parent's page filtering.
        if (doc.findAll(scoredElementClass).isEmpty()) {
            return new HashSet<>(doc.findCovered(focusTClass, searchTElement));
        }
        return super.filter(doc, searchTElement);
    }
}
