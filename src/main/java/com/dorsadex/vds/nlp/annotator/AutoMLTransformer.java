/*
 * Turns a document of type T into a single string.
 */
package com.dorsadex.vds.nlp.annotator;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface AutoMLTransformer<T extends Document> {
    String process(T document);
}
