package com.dorsadex.vds.nlp.fe;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

/**
 * Subclasses AnalysisEngineProcessException, so extraction failures can be caught as ordinary UIMA
 * processing errors. Every constructor only delegates to the superclass.
 */
public class FeatureExtractorException extends AnalysisEngineProcessException {

  /**
   * Creates an FeatureExtractorException with a {@code null} Throwable cause and a {@code null}
   * diagnostic info.
   */
  public FeatureExtractorException() {
    super();
  }

  /**
   * Creates an FeatureExtractorException with a specified Throwable cause and {@code null}
   * diagnostic info.
   */
  public FeatureExtractorException(Throwable cause) {
    super(cause);
  }

  /**
   * Creates a FeatureExtractorException with a specified detail message.
   */
  public FeatureExtractorException(String msgKey, String resourceName, Object[] messageArgs,
      Throwable cause) {
    // msgKey is looked up in the named resource bundle, and messageArgs fill its placeholders.
    super(msgKey, resourceName, messageArgs, cause);
  }

  /**
   * Creates a FeatureExtractorException with a specified detail message.
   */
  public FeatureExtractorException(String msgKey, String resourceName, Object[] messageArgs) {
    super(msgKey, resourceName, messageArgs);
  }

  /**
   * Creates a FeatureExtractorException with a specified detail message.
   */
  public FeatureExtractorException(String msgKey, Object[] messageArgs, Throwable cause) {
    // Without a bundle name, the superclass's default message bundle is used.
    super(msgKey, messageArgs, cause);
  }

  /**
   * Creates a FeatureExtractorException with a specified detail message.
   */
  public FeatureExtractorException(String msgKey, Object[] messageArgs) {
    super(msgKey, messageArgs);
  }
}
