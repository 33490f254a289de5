/*
 * Callback contract telling a writer when processing of each JCas begins and ends.
 */
package com.dorsadex.nlp.uima.api.writer;

import org.apache.uima.jcas.JCas;
import org.cleartk.ml.CleartkProcessingException;

public interface DocumentAwareWriter {
	
	void startDocument(JCas jCas) throws CleartkProcessingException;
	
	void endDocument(JCas jCas) throws CleartkProcessingException;
	
}
