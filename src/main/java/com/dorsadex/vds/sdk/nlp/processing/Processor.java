package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;

/**
 * Abstract NLP processor
 * Can add, remove or modify document, text or tags
 */
@Api
@Experimental
public interface Processor {

  /**
   * Works on the given document in place; the engine reads its tags afterwards.
   */
  void process(Document document) throws ProcessingException;
}
