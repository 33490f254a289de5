/*
 * Parses a JSON object as a string-to-string map and returns the value stored under the given gold
 * column. A missing, empty or whitespace-only value becomes the marker "_EMPTY_". Any parse or
 * lookup failure is rethrown as AnalysisEngineProcessException.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.common.base.Preconditions;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public class JsonAttributeMapGoldValueExtractor {

  public String getGoldValue(String json, String goldColumn) throws AnalysisEngineProcessException {
    // A null column name fails here with IllegalArgumentException before any parsing happens.
    Preconditions.checkArgument(goldColumn != null, "Gold column name is null");
    try {
      Map<String, String> map = GsonUtils.GSON.fromJson(json, GsonUtils.TYPE_MAP_STRING_STRING);
      String goldValue = map.get(goldColumn);
      if (!StringUtils.isBlank(goldValue)) {
        return goldValue;
      }
      return "_EMPTY_";
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }

}
