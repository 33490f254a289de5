package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;

/**
 * Document reading engine
 * Represented document model contains valid set of tags which are present in document content
 */
@Api
@Experimental
public interface DocumentReader {

  /**
   * Parse document content
   *
   * @param content document content
   * @return represented document model
   */
  Document read(String content);
}
