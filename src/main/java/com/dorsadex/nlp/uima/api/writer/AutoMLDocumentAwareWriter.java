/*
 * Callbacks that bracket the writing of each document's data, start first and then end.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface AutoMLDocumentAwareWriter {

  void startDocument(Document document);

  void endDocument(Document document);
}
