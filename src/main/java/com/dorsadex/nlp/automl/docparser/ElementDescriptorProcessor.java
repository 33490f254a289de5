/*
 * Implementations edit the list in place; the text lets them read what each descriptor's span
 * covers.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;

/**
 * Changes the element descriptors a parser read from a document before the document is built.
 */
public interface ElementDescriptorProcessor {

    void process(List<Element.ElementDescriptor> descriptors, String documentText);
}
