/*
 * A preprocessor that also receives string parameters through init.
 */
package com.dorsadex.nlp.uima.api.preprocessor;

import java.util.Map;

public interface IParameterizedPreprocessor extends IPreprocessor {

  void init(Map<String, String> params);

}
