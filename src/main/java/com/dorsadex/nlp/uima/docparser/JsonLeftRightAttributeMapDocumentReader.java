/*
 * Reader whose engine description comes from JsonAttributeMapReadingAnnotator, so it handles
 * left/right matching documents and excludes only the gold column from the text.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class JsonLeftRightAttributeMapDocumentReader extends BaseJsonAttributeMapDocumentReader {

  @Override
  public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
    return JsonAttributeMapReadingAnnotator.getDescription(lowerCase, delimiter, attributeColumns, goldColumn);
  }

}
