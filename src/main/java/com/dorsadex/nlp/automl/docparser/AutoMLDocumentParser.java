package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * Turns one raw document into a Document. The document id is used in error messages.
 */
public interface AutoMLDocumentParser {
    Document process(DocumentDefinition documentDefinition,
                     DocumentParserConfigurationData parserConfigurationData);

    /**
     * Parses a document given by its content and name; the name becomes the document id.
     */
    default Document process(String content,
                             String documentName,
                             DocumentParserConfigurationData parserConfigurationData) {
        return process(new DocumentDefinition.Builder()
                .documentContent(content)
                .documentId(documentName)
                .build(), parserConfigurationData);
    }
}
