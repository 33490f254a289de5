/*
 * Base for filters that pick, from a document, the focus elements to use for one search element.
 * It stores the class tokens of the search, focus and scored chunk types. It gives subclasses two
 * lookups: the focus elements inside scored chunks that lie inside the search element, and all
 * focus elements inside the search element.
 */
package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class BaseElementFilter<S extends Element, F extends Element, C extends Chunk> {

    protected Class<S> searchTClass;
    protected Class<F> focusTClass;
    protected Class<C> scoredElementClass;

    public BaseElementFilter(Class<S> searchTClass, Class<F> focusTClass, Class<C> scoredElementClass) {
        this.searchTClass = searchTClass;
        this.focusTClass = focusTClass;
        this.scoredElementClass = scoredElementClass;
    }

    public abstract Set<F> filter(Document goldStandardHtmlDocument, S searchElement);

    protected List<F> getGoldElements(Document doc, S searchTElement) {
        Collection<C> goldChunks = doc.findCovered(scoredElementClass, searchTElement);

        List<F> goldElements = new ArrayList<>();
        // Results are appended chunk by chunk into a list, so a focus element covered by two
        // overlapping chunks can appear twice.
        for (C chunk : goldChunks) {
            goldElements.addAll(doc.findCovered(focusTClass, chunk));
        }
        return goldElements;
    }

    protected List<F> getFocusElements(Document doc, S searchTElement) {
        return new ArrayList<>(doc.findCovered(focusTClass, searchTElement));
    }
}
