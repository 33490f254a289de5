/*
 * Adapts the AutoML ignore-same-document filter to the SDK ElementFilter interface, with the set
 * of used golds passed through.
 */
package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Set;

/**
 * Drops the gold elements of documents already used.
 * The filtering is that of {@link com.dorsadex.automl.fe.filter.IgnoreSameDocumentFilter}; the search element type
 * is the one handed to {@link #filter}.
 */
public class IgnoreSameDocumentFilter<S extends Element, F extends Element, C extends Chunk>
        extends com.dorsadex.automl.fe.filter.IgnoreSameDocumentFilter<S, F, C> implements ElementFilter<S, F> {

    public IgnoreSameDocumentFilter(Class<F> focusTClass, Class<C> scoredElementClass, Set<String> usedGolds) {
        // The first super argument is left null; the search element comes with each filter call,
        // and usedGolds is handed on to the parent as given.
        super(null, focusTClass, scoredElementClass, usedGolds);
    }
}
