/*
 * Contract for a step that turns a multimap of input elements, each with string values, into a
 * multimap of output elements within one document.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public interface Operation<I extends Element, O extends Element> {

    ListMultimap<O, String> apply(Document document, ListMultimap<I, String> elements);

    String getOperationPrefix();

    Class<O> getOutputType();
}
