/*
 * Extracts a gold label from document text, trying JSON first and falling back to CSV. A parsed
 * JSON document supplies its gold value; otherwise the first CSV record supplies the value at
 * goldIndex. Blank values become the marker "_EMPTY_", and a record too short for goldIndex gives
 * an empty string.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;

public class CsvGoldValueExtractor {

    public String getGoldValue(final String documentText, final int goldIndex) throws AnalysisEngineProcessException {
        String gold = StringUtils.EMPTY;
        try {
            // Any exception here, such as Gson rejecting CSV text or a null parse result being
            // dereferenced, switches to CSV parsing.
            final JsonDocument jsonDocument = GsonUtils.GSON.fromJson(documentText, JsonDocument.class);
            gold = StringUtils.isBlank(jsonDocument.getGoldValue()) ? "_EMPTY_" : jsonDocument.getGoldValue();
        } catch (Exception jsonFailure) {
            try (final CSVParser parser = new CSVParser(new StringReader(documentText), CSVFormat.RFC4180)) {
                final Iterator<CSVRecord> it = parser.iterator();
                if (!it.hasNext()) {
                    throw new IllegalArgumentException("Document does not contain data");
                }

                final CSVRecord record = it.next();
                // With goldIndex 1, the row "text,Sports" has size 2, which exceeds 1, so "Sports"
                // is returned; the row "text" leaves gold empty.
                if (record.size() > goldIndex) {
                    gold = StringUtils.isBlank(record.get(goldIndex)) ? "_EMPTY_" : record.get(goldIndex);
                }
            } catch (Exception csvFailure) {
                throw new AnalysisEngineProcessException(csvFailure);
            }
        }
        return gold;
    }
}
