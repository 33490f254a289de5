package com.dorsadex.vds.sdk.api.nlp.statistics;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;

/**
 * The statistics calculator is used to fill the index statistics, which can be obtained on the API.
 * Also can be used to change the way of results ranking for particular field of a document.
 *
 */
@Api
@Experimental
public interface StatisticsCalculator<I extends Document, O extends DocumentResult> {

    /**
     * Processes the document and produces a {@link DocumentResult}.
     *
     * @param document a document to be processed
     * @return the result gathered for the document
     */
    O process(I document);

    /**
     * Completes the processing for all documents with the same id and
     * produces an index statistics.
     *
     * @param results a {@link DocumentResult} for all documents with the same id.
     */
    void calculate(Collection<O> results);
}
