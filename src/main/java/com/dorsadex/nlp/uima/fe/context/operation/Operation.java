/*
 * One step in a context chain: it turns a multimap keyed by input elements into one keyed by
 * elements of its declared output type.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public interface Operation<I extends Element, O extends Element> {

    public static final String FEATURE_NAME_DELIMITER = "_";

    public Class<O> getOutputType();

    public ListMultimap<O, String> apply(Document document, ListMultimap<I, String> multimap);

    String getOperationPrefix();
}
