/*
 * Adapts the AutoML keep-all-negative-examples filter to the SDK ElementFilter interface; the
 * filtering itself is inherited unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Keeps every negative example and the gold elements of a search element.
 * The filtering is that of {@link com.dorsadex.automl.fe.filter.AutoMlKeepAllNegativeExamplesFilter}; the search element type
 * is the one handed to {@link #filter}.
 */
public class AutoMlKeepAllNegativeExamplesFilter<S extends Element, F extends Element, C extends Chunk>
        extends com.dorsadex.automl.fe.filter.AutoMlKeepAllNegativeExamplesFilter<S, F, C> implements ElementFilter<S, F> {

    public AutoMlKeepAllNegativeExamplesFilter(Class<F> focusTClass, Class<C> scoredElementClass) {
        // The first super argument is left null; the search element comes with each filter call
        // instead of being fixed at construction.
        super(null, focusTClass, scoredElementClass);
    }
}
