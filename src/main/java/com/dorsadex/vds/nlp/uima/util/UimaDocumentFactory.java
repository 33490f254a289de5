/*
 * Creates IE and classification documents for tests from a source text and a processed text. Each
 * builder makes a JCas through UimaTestUtils.createCas, wraps it with the model's fromCas, then
 * initializes the document cache with the indexes of a new DefaultCacheBuilder. Any failure along
 * the way surfaces as SdkException.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.JCas;

public class UimaDocumentFactory {

    private UimaDocumentFactory(){}

    /**
     * Passes an empty list, so the document gets no extra field info.
     */
    public static IeDocument createIeDocument(String sourceText, String processedText) {
        return createIeDocument(sourceText, processedText, new ArrayList<>());
    }

    public static IeDocument createIeDocument(String sourceText, String processedText, List<FieldInfo> fieldsInfo) {
        IeDocument ieDocument = createIeUimaDocument(sourceText, processedText);
        // The given field info is appended to the document's existing list only after the CAS and
        // cache are set up.
        ieDocument.getFieldsInfo().addAll(fieldsInfo);
        return ieDocument;
    }

    /**
     * documentText is passed on as the processed text, which createCas stores in the default view,
     * while sourceText goes into the "rawSourceView" view.
     */
    public static ClassificationDocument createClassificationDocument(String sourceText, String documentText) {
        return createClassificationUimaDocument(sourceText, documentText);
    }

    private static UimaIeDocument createIeUimaDocument(String sourceText, String processedText) {
        try {
            JCas jCas = UimaTestUtils.createCas(sourceText, processedText);
            UimaIeDocument uimaIeDocument = UimaIeDocument.fromCas(jCas);
            uimaIeDocument.initializeCache(new DefaultCacheBuilder().getIndexes());
            return uimaIeDocument;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private static UimaClassificationDocument createClassificationUimaDocument(String sourceText, String processedText) {
        try {
            JCas jCas = UimaTestUtils.createCas(sourceText, processedText);
            UimaClassificationDocument uimaClassificationDocument = UimaClassificationDocument.fromCas(jCas);
            uimaClassificationDocument.initializeCache(new DefaultCacheBuilder().getIndexes());
            return uimaClassificationDocument;
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

}
