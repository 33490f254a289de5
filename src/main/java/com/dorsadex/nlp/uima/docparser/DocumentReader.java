/*
 * Supplies the first pipeline stage, which loads a document into the CAS.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public interface DocumentReader {
    AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException;
}
