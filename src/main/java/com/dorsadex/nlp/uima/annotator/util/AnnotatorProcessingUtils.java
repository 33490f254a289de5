/*
 * Converts between a UIMA JCas and a typed document model chosen by the processing type.
 * getUimaDocument builds an IE or classification document from the CAS, and flushUimaDocument
 * writes a document back into its CAS. Callers must pass the same type to both, because flush
 * casts the document to the class that matches the type, and a mismatch raises ClassCastException.
 */
package com.dorsadex.nlp.uima.annotator.util;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.Collections;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;

public class AnnotatorProcessingUtils {

    private AnnotatorProcessingUtils() {
    }

    /**
     * A null type fails with NullPointerException at the enum switch, and any constant other than
     * IE or CLASSIFICATION is wrapped as AnalysisEngineProcessException.
     */
    public static UimaDocument getUimaDocument(AnnotatorProcessingType type, JCas jCas, String fieldInfoJson) throws Exception {
        switch (type) {
            case IE:
                // A null fieldInfoJson yields an empty field list; otherwise the JSON is parsed
                // and the result of getAllChildren on it is handed to fromCas.
                UimaIeDocument ieDocument = UimaIeDocument.fromCas(jCas, fieldInfoJson == null
                        ? Collections.EMPTY_LIST
                        : FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldInfoJson)));
                // Both branches set the same mode: the document is editable and gold elements are
                // hidden.
                ieDocument.setMode(new DocumentMode()
                        .readOnly(false)
                        .showGoldElements(false));

                return ieDocument;
            case CLASSIFICATION:
                UimaClassificationDocument classificationDocument = UimaClassificationDocument.fromCas(jCas);
                classificationDocument.setMode(new DocumentMode()
                        .readOnly(false)
                        .showGoldElements(false));
                return classificationDocument;
            default:
                throw new AnalysisEngineProcessException(new IllegalArgumentException("Unknown ML type '" + type + "'"));
        }
    }

    public static void flushUimaDocument(AnnotatorProcessingType type, UimaDocument document) throws Exception {
        switch (type) {
            case IE:
                // Throws ClassCastException unless the document really is a UimaIeDocument.
                UimaIeDocument.toCas((UimaIeDocument) document);
                break;
            case CLASSIFICATION:
                UimaClassificationDocument.toCas((UimaClassificationDocument) document);
                break;
            default:
                throw new AnalysisEngineProcessException(new IllegalArgumentException("Unknown ML type'" + type + "'"));
        }
    }

}
