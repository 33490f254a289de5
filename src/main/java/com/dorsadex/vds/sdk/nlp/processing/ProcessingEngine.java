/*
 * Parses tagged content into a Document, runs each processor in list order on a clone of it, then
 * has the writer rebuild content from the as-read document and the processed tags. The result
 * pairs that new content with the processed tags.
 */
package com.dorsadex.vds.sdk.nlp.processing;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;
import com.dorsadex.vds.sdk.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.model.Tag;

import java.util.List;

/**
 * Processing engine
 */
@Api
@Experimental
public class ProcessingEngine {
  private List<Processor> processors;
  private DocumentReader reader;
  private DocumentWriter writer;

  public ProcessingEngine(DocumentReader reader, DocumentWriter writer, List<Processor> processors) {
    this.reader = reader;
    this.writer = writer;
    this.processors = processors;
  }

  public Document process(String taggedContent) throws ProcessingException {
    try {
      Document document = reader.read(taggedContent);
      // Processors change only the clone, so `document` can go to the writer as the state before
      // processing, to be compared against the processed tags.
      Document processedDocument = (Document) document.clone();

      for (Processor processor : processors) {
        processor.process(processedDocument);
      }

      List<Tag> processedTags = processedDocument.getTags();

      String content = writer.write(document, processedTags);

      return new Document(content, processedTags);
    } catch (Exception e) {
      // Every exception is wrapped here, runtime ones and a ProcessingException thrown by a
      // processor alike.
      throw new ProcessingException(e);
    }
  }
}
