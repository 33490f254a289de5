/*
 * Reads the input as a JSON document and returns its text parts joined with no separator. If
 * parsing or joining throws, for example on input that is not JSON, the failure is logged at trace
 * level only and the input is returned unchanged.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextPartsPreprocessor implements IPreprocessor {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @Override
  public String process(String input) {
    try {
      return String.join("", GsonUtils.GSON.fromJson(input, JsonDocument.class).getTextParts());
    } catch (Exception e) {
      logger.trace("Failed to parse document as JSON");
    }
    return input;
  }

}
