package com.dorsadex.vds.nlp.processor;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface AutoMLProcessor {

  /**
   * Returns nothing, so any result has to go onto the given document.
   */
  void process(Document document);
}
