/*
 * Adapts the AutoML skip-equal-to-gold-values filter to the SDK ElementFilter interface; the
 * filtering itself is inherited unchanged.
 */
package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * Drops focus elements whose text equals a gold value but that are not gold.
 * The filtering is that of {@link com.dorsadex.automl.fe.filter.SkipEqualToGoldValuesFilter}; the search element type
 * is the one handed to {@link #filter}.
 */
public class SkipEqualToGoldValuesFilter<S extends Element, F extends Element, C extends Chunk>
        extends com.dorsadex.automl.fe.filter.SkipEqualToGoldValuesFilter<S, F, C> implements ElementFilter<S, F> {

    public SkipEqualToGoldValuesFilter(Class<F> focusTClass, Class<C> scoredElementClass) {
        // The first super argument is left null; the search element comes with each filter call
        // rather than at construction.
        super(null, focusTClass, scoredElementClass);
    }
}
