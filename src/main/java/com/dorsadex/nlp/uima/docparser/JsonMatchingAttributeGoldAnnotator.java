/*
 * A gold annotator for matching documents: it takes the label from the gold field of the parsed
 * MatchingJsonDocument instead of looking up a column. Trimming, optional lower-casing, the
 * goldView text and the ClassifiedGoldDocument annotation are all inherited unchanged from
 * JsonAttributeMapGoldAnnotator.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.docparser.json.MatchingJsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.lang.reflect.Type;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class JsonMatchingAttributeGoldAnnotator extends JsonAttributeMapGoldAnnotator {

    private static final Type TYPE_MATCHING_JSON = new TypeToken<MatchingJsonDocument>() {
    }.getType();

    /**
     * Only lowerCase is set. goldColumn keeps its default, and this override never reads it.
     */
    public static AnalysisEngineDescription getDescription(boolean lowerCase) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(JsonMatchingAttributeGoldAnnotator.class, PARAM_LOWER_CASE, lowerCase);
    }

    @Override
    protected String getGoldValue(JCas cas) throws AnalysisEngineProcessException {
        String json = ReaderUtils.getDocumentText(cas);
        try {
            MatchingJsonDocument attributesMap = GsonUtils.GSON_WITHOUT_HTML_ESCAPING.fromJson(json, TYPE_MATCHING_JSON);
            // The value is returned as parsed, without the "_EMPTY_" substitution that the column
            // extractor applies.
            return attributesMap.getGoldValue();
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }
}
