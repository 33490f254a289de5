/*
 * Reader whose engine description comes from JsonAttributeMapDocumentReadingAnnotator, passing on
 * the lowerCase, delimiter, attributeColumns and goldColumn settings it inherits from the base
 * reader.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class JsonAttributeMapDocumentReader extends BaseJsonAttributeMapDocumentReader {

  @Override
  public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
    return JsonAttributeMapDocumentReadingAnnotator.getDescription(lowerCase, delimiter, attributeColumns, goldColumn);
  }

}
