/*
 * Declares one operation that turns a DocumentDefinition into a String.
 */
package com.dorsadex.vds.nlp.processor;

import com.dorsadex.vds.nlp.component.DocumentDefinition;

public interface ExtractionDocumentProcessor {

  String process(DocumentDefinition document);
}
