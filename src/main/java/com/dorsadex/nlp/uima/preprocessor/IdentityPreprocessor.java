/*
 * Returns the input unchanged, null included.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

public class IdentityPreprocessor implements IPreprocessor {

  @Override
  public String process(String input) {
    return input;
  }

}
