package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.model.Tag;

import java.util.List;

/**
 * Document writing engine
 * Generates updated document content based on tagged content and processed tags
 * Processed tags found in processed document and not found in original tagged document are added to content
 * Tags float can be implementation specific
 */
@Api
@Experimental
public interface DocumentWriter {

  /**
   * Generate output document content
   *
   * @param taggedDocument document with original tagged content
   * @param processedTags  tags found after processing stage
   * @return processed document content
   */
  String write(Document taggedDocument, List<Tag> processedTags);
}
