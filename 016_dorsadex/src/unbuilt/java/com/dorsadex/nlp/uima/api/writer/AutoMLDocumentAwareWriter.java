/*
 * Contract for writers told when each Document starts and ends, so output can be opened and closed
 * per document.
 */
package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import org.cleartk.ml.CleartkProcessingException;

public interface AutoMLDocumentAwareWriter {

	void startDocument(Document document) throws CleartkProcessingException;
	
	void endDocument(Document document) throws CleartkProcessingException;

}
