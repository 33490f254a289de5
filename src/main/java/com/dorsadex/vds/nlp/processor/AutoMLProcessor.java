package com.dorsadex.vds.nlp.processor;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface AutoMLProcessor {

  /**
   * Returns nothing, so any result has to go onto the given document.
   */
  void process(Document document);

  /**
   * Called once before the first document (processors mark it with @OnInit).
   */
  default void initialize() {
  }

  /**
   * Called once after the last document (processors mark it with @OnDestroy).
   */
  default void destroy() {
  }
}
