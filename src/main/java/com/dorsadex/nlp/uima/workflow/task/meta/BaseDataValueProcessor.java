/*
 * Drops metadata records whose character spans reach outside the document text.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.stream.Collectors;

public class BaseDataValueProcessor {

    private BaseDataValueProcessor() {}

    /**
     * {@link #filter(Collection, Document)}  Correcting incorrect spans received from AutoML.
     * It filters areas out of document's text
     * */
    public static Collection<AutoMLIeMetaData> filter(Collection<AutoMLIeMetaData> metaData, Document document) {
        String documentText = document.getText();
        int documentLength = documentText.length();

        // Example: with a text length of 10, the span 8–12 is dropped, 0–10 is kept and -1–3 is
        // dropped; the input collection is left unchanged and a new list is returned.
        return metaData.stream()
                .filter(meta -> meta.getEnd() <= documentLength)
                .filter(meta -> meta.getBegin() >= 0)
                .collect(Collectors.toList());
    }
}
