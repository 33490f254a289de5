package com.dorsadex.vds.sdk.api.nlp.processing;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * A main interface aimed to perform some operation over available document
 *
 */
@Api
@Experimental
public interface Processor<T extends Document> {

    /**
     * Processes the given document.
     *
     * @param document a document to be processed
     */
    void process(T document);
}
