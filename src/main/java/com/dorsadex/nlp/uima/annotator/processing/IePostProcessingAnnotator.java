/*
 * Post-processing annotator for information-extraction documents. It builds a UimaIeDocument from
 * the CAS using the configured field list and writes it back once the inherited processor chain is
 * done.
 */
package com.dorsadex.nlp.uima.annotator.processing;

import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.List;

import org.apache.uima.jcas.JCas;

public class IePostProcessingAnnotator extends BasePostProcessingAnnotator {

    @Override
    protected UimaDocument fromCas(JCas cas, List<FieldInfo> fields) throws Exception {
        UimaIeDocument document = UimaIeDocument.fromCas(cas, fields);
        // The document is writable, with gold elements hidden, so processors can change it.
        document.setMode(new DocumentMode().readOnly(false).showGoldElements(false));
        return document;
    }

    @Override
    protected void toCas(UimaDocument doc) throws Exception {
        // The cast holds because the document reaching toCas is the one fromCas returned.
        UimaIeDocument.toCas((UimaIeDocument) doc);
    }

    public static class Builder extends BasePostProcessingAnnotator.Builder<IePostProcessingAnnotator> {

        public Builder() {
            this(null);
        }

        public Builder(String beanName) {
            super(IePostProcessingAnnotator.class, beanName);
        }
    }
}
