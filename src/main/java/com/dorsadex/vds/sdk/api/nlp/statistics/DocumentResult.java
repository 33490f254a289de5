package com.dorsadex.vds.sdk.api.nlp.statistics;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * A base result which has been gathered for every processed document.
 * It often used with the {@link StatisticsCalculator}.
 */
@Api
@Experimental
public interface DocumentResult {
    /**
     * Returns the corresponding document id.
     *
     * @return the document id
     */
    String getDocumentId();
}
