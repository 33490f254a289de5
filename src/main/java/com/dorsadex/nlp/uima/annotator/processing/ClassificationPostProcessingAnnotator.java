/*
 * Post-processing annotator for classification documents. It builds a UimaClassificationDocument
 * from the CAS, ignoring the field list, and writes it back after the inherited processor chain
 * has run.
 */
package com.dorsadex.nlp.uima.annotator.processing;

import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.util.List;

import org.apache.uima.jcas.JCas;

public class ClassificationPostProcessingAnnotator extends BasePostProcessingAnnotator {

    @Override
    protected UimaDocument fromCas(JCas cas, List<FieldInfo> fields) throws Exception {
        UimaClassificationDocument document = UimaClassificationDocument.fromCas(cas);
        // Processors get a writable document with gold elements hidden.
        document.setMode(new DocumentMode().readOnly(false).showGoldElements(false));
        return document;
    }

    @Override
    protected void toCas(UimaDocument doc) throws Exception {
        // The cast holds because process passes back the same document that fromCas built.
        UimaClassificationDocument.toCas((UimaClassificationDocument) doc);
    }

    public static class Builder extends BasePostProcessingAnnotator.Builder<ClassificationPostProcessingAnnotator> {

        public Builder() {
            // A null bean name is passed on to the description builder.
            this(null);
        }

        public Builder(String beanName) {
            super(ClassificationPostProcessingAnnotator.class, beanName);
        }
    }
}
