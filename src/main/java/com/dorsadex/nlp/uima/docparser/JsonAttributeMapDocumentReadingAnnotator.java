/*
 * Builds and configures an annotator that counts every JSON key as a document attribute except
 * those listed in the attribute columns. The factory registers the DocumentAttribute type and
 * passes lowerCase, delimiter and the JSON-encoded column set as parameters. The listed columns
 * are therefore excluded, not selected.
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

public class JsonAttributeMapDocumentReadingAnnotator extends BaseJsonAttributeMapDocumentReadingAnnotator {

  public static AnalysisEngineDescription getDescription(boolean lowerCase, String delimiter, Set<String> attributeColumns, String goldColumn)
      throws ResourceInitializationException {
    TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(DocumentAttribute.class.getName());
    // The set is sent as a single JSON array string, because the parameter carries a string here.
    String attributeColumnsJson = GsonUtils.GSON.toJson(attributeColumns);
    return AnalysisEngineFactory.createEngineDescription(JsonAttributeMapDocumentReadingAnnotator.class, typeSystemDescription
        , "lowerCase", lowerCase, "delimiter", delimiter
        , "attributeColumns", attributeColumnsJson
    );
  }

  public static AnalysisEngineDescription getDescription(Set<String> attributeColumns, String goldColumn) throws ResourceInitializationException {
    // This shorthand turns lower-casing on and joins values with a newline.
    return getDescription(true, "\n", attributeColumns, goldColumn);
  }

  @Override
  protected boolean isDocumentAttribute(String key) {
    final boolean isDoc;
    // The rule is inverted: with columns {"id"}, the key "id" gives false and "title" gives true.
    if (attributeColumns.contains(key)) {
      isDoc = false;
    } else {
      isDoc = true;
    }
    return isDoc;
  }

}
