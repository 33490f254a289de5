package com.dorsadex.vds.sdk.api.nlp.annotator;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * NLP Annotator.
 */
@Api
@Experimental
public interface Annotator<T extends Document> {
    /**
     * Processes document.
     * @param document document to process
     */
    void process(T document);
}
