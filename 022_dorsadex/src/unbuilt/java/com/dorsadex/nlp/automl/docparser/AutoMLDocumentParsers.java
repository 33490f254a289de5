/*
 * Static factories for the two preconfigured parsers: an IE parser with a whitespace filter, and a
 * classification parser that applies OCR-variant removal followed by the whitespace filter. Both
 * builders enable gold creation.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.annotator.ie.OcrVariantsRemover;

import java.util.Collections;

public class AutoMLDocumentParsers {
    private AutoMLDocumentParsers() {
    }

    public static AutoMLDocumentParser getIeDocumentParser() {
        return new AutoMLIeDocumentParser.Builder()
                .filters(Collections.singletonList(IeWhitespaceFilter.class))
                .createIeGolds()
                .build();
    }

    public static AutoMLDocumentParser getClassificationParser() {
        return new AutoMLClassificationDocumentParser.Builder()
                .setLowerCase(false)
                .filters(Lists.newArrayList(OcrVariantsRemover.class, IeWhitespaceFilter.class))
                .createIeGolds()
                .build();
    }
}
