package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class IgnorePageWithoutGoldsFilter<S extends Element, F extends Element, C extends Chunk> extends BaseElementFilter<S, F, C> {

    public IgnorePageWithoutGoldsFilter(Class<S> searchTClass,
                                        Class<F> focusTClass,
                                        Class<C> scoredElementClass) {
        super(searchTClass, focusTClass, scoredElementClass);
    }

    /**
     * Returns covered focus elements of the pages that contain gold chunks,
     * or all covered focus elements if no page is found
     */
    @Override
    public Set<F> filter(Document doc, S searchTElement) {
        // Pages inside the search element are tried first; if there are none, the pages that
        // contain it are used.
        List<Page> coverPage = doc.findCovered(Page.class, searchTElement);
        if (coverPage.isEmpty()) {
            coverPage = doc.findCovering(Page.class, searchTElement);
        }
        Set<F> searchFocusElements = new HashSet<>(doc.findCovered(focusTClass, searchTElement));
        // With no page either way, nothing is dropped.
        if (coverPage.isEmpty()) {
            return searchFocusElements;
        }

        Set<F> resultFocusElements = new HashSet<>();
        // Pages without any gold chunk contribute nothing. A kept page yields its focus elements
        // that lie inside the search element.
        for (Page page : coverPage) {
            Collection<C> goldChunks = doc.findCovered(scoredElementClass, page);
            if (CollectionUtils.isNotEmpty(goldChunks)) {
                doc.findCovered(focusTClass, page).stream()
                        .filter(searchFocusElements::contains)
                        .forEach(resultFocusElements::add);
            }
        }
        return resultFocusElements;
    }
}
