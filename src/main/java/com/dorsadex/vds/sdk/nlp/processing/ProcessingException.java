package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;

/**
 * Represents exception which was thrown on processing stage
 */
@Api
@Experimental
public class ProcessingException extends Exception {

  /**
   * The only constructor, so every instance carries the underlying failure as its cause.
   */
  public ProcessingException(Throwable cause) {
    super(cause);
  }
}
