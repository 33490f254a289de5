package com.dorsadex.nlp.uima.api.preprocessor;

/**
 * Preprocessor with no params; PreProcessorDescription refers to it by class.
 */
public interface IPreprocessor {

  /**
   * Processes {@code text}.
   *
   * @param text text to process
   * @return processed text
   */
  String process(String text);
}
