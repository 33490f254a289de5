package com.dorsadex.nlp.uima.result.builders;

import org.apache.uima.jcas.JCas;

/**
 * This interface is for extension points
 * For example:
 * Diffbot has:
 * a. Span view with annotated html
 * b. MultiValueView
 * c. SingleValueView
 * SNA has
 * a. Span view
 * PDFParser has:
 * a. pdf page-view view
 * b. Session entities view
 * and so on..
 * Different workflow templates may require different ways of result preparation for final results show
 * For Each template we can specify custom ModelResultBuilder to be used to show only necessary results
 */
@Deprecated
public interface ModelResultBuilder {
    /**
     * Returns the text to show as final results for one CAS; each workflow template can supply its
     * own implementation to show only the results it needs.
     */
    String buildResult(JCas aJCas);
}
