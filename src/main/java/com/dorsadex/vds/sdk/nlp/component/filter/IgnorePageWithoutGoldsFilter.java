package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Keeps the focus elements of the pages that hold gold chunks.
 * The filtering is that of {@link com.dorsadex.automl.fe.filter.IgnorePageWithoutGoldsFilter}; the search element type
 * is the one handed to {@link #filter}.
 */
public class IgnorePageWithoutGoldsFilter<S extends Element, F extends Element, C extends Chunk>
        extends com.dorsadex.automl.fe.filter.IgnorePageWithoutGoldsFilter<S, F, C> implements ElementFilter<S, F> {

    public IgnorePageWithoutGoldsFilter(Class<F> focusTClass, Class<C> scoredElementClass) {
        super(null, focusTClass, scoredElementClass);
    }
}
