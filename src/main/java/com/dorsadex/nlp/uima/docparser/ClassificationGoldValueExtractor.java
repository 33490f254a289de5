/*
 * Wraps one CsvGoldValueExtractor and turns its checked AnalysisEngineProcessException into an
 * unchecked SdkException, so callers need no throws clause.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

/**
 * Reads the gold class of a classification document's content as CsvGoldValueExtractor does (the
 * goldValue of a JSON document, else the goldIndex column of a CSV row), failing unchecked.
 */
public class ClassificationGoldValueExtractor {

    /**
     * Created once per wrapper and reused for every call.
     */
    private final CsvGoldValueExtractor extractor = new CsvGoldValueExtractor();

    public String getGoldValue(String documentText, int goldIndex) {
        try {
            return extractor.getGoldValue(documentText, goldIndex);
        } catch (AnalysisEngineProcessException e) {
            throw new SdkException(e);
        }
    }
}
