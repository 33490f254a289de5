/*
 * Replaces the mode of an AutoMLDocument with a new writable mode that hides gold elements;
 * nothing else in the document is changed.
 */
package com.dorsadex.automl.annotator.ie;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

/**
 * Opens an extracted IE document for writing again, with gold elements hidden, so that the
 * post-processors after feature extraction (which leaves the document read only) can add fields.
 */
public class IeDocumentModeProcessor implements AutoMLProcessor {

    /**
     * The cast assumes the pipeline passes an AutoMLDocument; any other Document type throws
     * ClassCastException.
     */
    @Override
    public void process(Document document) {
        ((AutoMLDocument) document).setMode(new DocumentMode().readOnly(false).showGoldElements(false));
    }
}
