package com.dorsadex.nlp.uima.workflow.model.ie;

import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * IE extractor interface working on HTML documents.
 */
public interface IExtractor {
    /**
     * Returns nothing, so any result comes through doc, params or side effects.
     */
    void extract(Document doc, Map<String, String> params);
}
