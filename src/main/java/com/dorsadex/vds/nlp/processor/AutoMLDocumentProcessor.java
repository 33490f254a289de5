/*
 * Declares one operation that builds a Document from a DocumentDefinition.
 */
package com.dorsadex.vds.nlp.processor;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface AutoMLDocumentProcessor {

  Document process(DocumentDefinition definition);
}
