package com.dorsadex.vds.nlp.fe;

import org.apache.uima.resource.ResourceInitializationException;

/**
 * Extends ResourceInitializationException, so failures in init can be handled like UIMA resource
 * initialization errors.
 */
public class FeatureExtractorInitializationException extends ResourceInitializationException {

  /**
   * Creates a {@code ResourceInitializationException} when an error occurred during the
   * initialization of a {@code Resource}.
   */
  public FeatureExtractorInitializationException() {
  }

  /**
   * Creates a {@code ResourceInitializationException} instance when an error occurred during the
   * initialization of a {@code Resource}.
   *
   * @param e The cause of this exception.
   */
  public FeatureExtractorInitializationException(Throwable e) {
    super(e);
  }
}
