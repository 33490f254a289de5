/*
 * Contract for turning chunks into one outcome per sub-chunk and back again, with O as the outcome
 * type and S and C as the element types.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;

public abstract interface AutoMLChunking<O, S extends Element, C extends Chunk>
{
    public abstract List<O> createOutcomes(Document document, List<S> subChunks, List<C> chunks);

    public abstract List<C> createChunks(Document document, List<S> subChunks, List<O> outcomes);
}
