/*
 * Static factory of preconfigured parsers for IE, classification and image documents. Each one
 * chooses the filter classes, optional gold creation and, for IE, a gold-field descriptor
 * processor. A new parser is returned on each call.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.common.collect.Lists;
import com.dorsadex.automl.image.docparser.json.AutoMLImageDocumentParser;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.annotator.ie.OcrVariantsRemover;

import java.util.Collections;

/**
 * Utility class that provides different {@link AutoMLDocumentParser}.
 */
public class AutoMLDocumentParsers {
  private AutoMLDocumentParsers() {
    // Hide utility class ctor.
  }

  /**
   * Provides document parser for information extraction goals.
   *
   * @return document parser instance.
   */
  public static AutoMLDocumentParser getIeEnsembleDocumentParser() {

    // Information-extraction ensemble parser that applies only the whitespace filter and creates
    // golds.
    return new AutoMLIeEnsembleDocumentParser.Builder()
        .filters(Collections.singletonList(IeWhitespaceFilter.class))
        .createGolds()
        .build();
  }

  /**
   * Provides document parser for classification goals.
   *
   * @return document parser instance.
   */
  public static AutoMLDocumentParser getClassificationEnsembleDocumentParser() {
    // Case is kept, and OCR variant removal runs before the whitespace filter, in list order.
    return new AutoMLClassificationEnsembleDocumentParser.Builder()
        .setLowerCase(false)
        .filters(Lists.newArrayList(OcrVariantsRemover.class, IeWhitespaceFilter.class))
        .createGolds()
        .build();
  }

  public static AutoMLDocumentParser getIeDocumentParser() {
    return new AutoMLIeDocumentParser.Builder()
        .elementDescriptorProcessor(new GoldFieldDescriptorProcessor("^$|[\\p{Cntrl}\\p{Punct}\\p{Space}\\h]+"))
        .filters(Collections.singletonList(IeWhitespaceFilter.class))
        .createGolds()
        .build();
  }

  public static AutoMLDocumentParser getClassificationParser() {
    // Same filters and gold creation as the classification ensemble parser, but built with the
    // plain classification builder.
    return new AutoMLClassificationDocumentParser.Builder()
        .setLowerCase(false)
        .filters(Lists.newArrayList(OcrVariantsRemover.class, IeWhitespaceFilter.class))
        .createGolds()
        .build();
  }

  public static AutoMLDocumentParser getImageDocumentParser() {
    // The image parser takes no filters or post-processors and handles JSON and raw input itself.
    return new AutoMLImageDocumentParser();
  }
}
