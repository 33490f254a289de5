/*
 * Adapts CsvGoldValueExtractor to the SDK document. It passes the document's content and the
 * column index through, and turns the extractor's checked exception into an unchecked SdkException
 * that names the document id.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.uima.docparser.CsvGoldValueExtractor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

/**
 * Reads the gold value of a classification document from its content, as CsvGoldValueExtractor
 * does for a CAS: the goldValue of a JSON document, else the goldIndex column of a CSV row.
 */
public final class AutoMLCsvGoldValueExtractUtils {

    private AutoMLCsvGoldValueExtractUtils() {
    }

    public static String getGoldValue(Document document, int goldIndex) {
        try {
            // A new extractor is made on every call; nothing is kept between calls.
            return new CsvGoldValueExtractor().getGoldValue(document.getContent(), goldIndex);
        } catch (AnalysisEngineProcessException e) {
            throw new SdkException(String.format("Cannot read the gold value of document %s", document.getId()), e);
        }
    }
}
