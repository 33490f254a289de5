package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * Turns one raw document string into a Document. documentName is used for the id and in error
 * messages.
 */
public interface AutoMLDocumentParser {
    Document process(String content,
                     String documentName,
                     DocumentParserConfigurationData parserConfigurationData);
}
