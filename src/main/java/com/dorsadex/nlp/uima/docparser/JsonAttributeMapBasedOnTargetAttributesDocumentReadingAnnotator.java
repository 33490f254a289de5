/*
 * Builds and configures an annotator that treats only the keys listed in the attribute columns as
 * document attributes, which inverts the rule in JsonAttributeMapDocumentReadingAnnotator. The
 * static factory registers the DocumentAttribute type and sends the column set as one JSON string
 * parameter. The isDocumentAttribute override makes the decision for each JSON key.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class JsonAttributeMapBasedOnTargetAttributesDocumentReadingAnnotator extends BaseJsonAttributeMapDocumentReadingAnnotator {

  public static AnalysisEngineDescription getDescription(boolean lowerCase, String delimiter, Set<String> attributeColumns, String goldColumn)
      throws ResourceInitializationException {
    TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(DocumentAttribute.class.getName());
    // A Set is not passed as a parameter value here, so the columns travel as a JSON array string,
    // for example ["title","body"].
    String attributeColumnsJson = GsonUtils.GSON.toJson(attributeColumns);
    return AnalysisEngineFactory.createEngineDescription(JsonAttributeMapBasedOnTargetAttributesDocumentReadingAnnotator.class, typeSystemDescription
        , "lowerCase", lowerCase, "delimiter", delimiter
        , "attributeColumns", attributeColumnsJson
    );
  }

  public static AnalysisEngineDescription getDescription(Set<String> attributeColumns, String goldColumn) throws ResourceInitializationException {
    // The defaults are lower-casing on and a newline delimiter between joined values.
    return getDescription(true, "\n", attributeColumns, goldColumn);
  }

  @Override
  protected boolean isDocumentAttribute(String key) {
    // With columns {"title"}, the key "title" gives true and "id" gives false.
    return attributeColumns.contains(key);
  }

}
