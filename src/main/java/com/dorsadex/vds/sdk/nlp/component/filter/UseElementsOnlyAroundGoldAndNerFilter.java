/*
 * Adapts the AutoML window-around-gold-and-NER filter to the SDK ElementFilter interface, passing
 * the window size and the entity mention types on to it.
 */
package com.dorsadex.vds.sdk.nlp.component.filter;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Set;

/**
 * Keeps the focus elements within a window around gold chunks and named entities.
 * The filtering is that of {@link com.dorsadex.automl.fe.filter.UseElementsOnlyAroundGoldAndNerFilter}; the search element type
 * is the one handed to {@link #filter}.
 */
public class UseElementsOnlyAroundGoldAndNerFilter<S extends Element, F extends Element, C extends Chunk>
        extends com.dorsadex.automl.fe.filter.UseElementsOnlyAroundGoldAndNerFilter<S, F, C> implements ElementFilter<S, F> {

    public UseElementsOnlyAroundGoldAndNerFilter(Class<F> focusTClass, Class<C> scoredElementClass, int windowSizeAroundGoldAndNer, Set<String> nerMentionTypes) {
        // The first super argument is left null; the search element comes with each filter call,
        // while the window size and mention types go to the parent unchanged.
        super(null, focusTClass, scoredElementClass, windowSizeAroundGoldAndNer, nerMentionTypes);
    }
}
