/*
 * Document reader for JSON attribute maps keyed by target attributes; it passes the inherited
 * lower-case, delimiter, attribute-column and gold-column settings to the matching reading
 * annotator.
 */
package com.dorsadex.nlp.uima.docparser;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class JsonAttributeMapBasedOnTargetAttributesDocumentReader extends BaseJsonAttributeMapDocumentReader {

    @Override
    public AnalysisEngineDescription getReaderDescription() throws ResourceInitializationException {
        return JsonAttributeMapBasedOnTargetAttributesDocumentReadingAnnotator.getDescription(
                lowerCase, delimiter, attributeColumns, goldColumn);
    }
}
