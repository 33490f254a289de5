/*
 * Extracts the gold label of a document whose text is either JSON or CSV. It tries JSON first and
 * falls back to column goldIndex of the first CSV record. Blank values become "_EMPTY_".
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

@Deprecated
public class CsvGoldValueExtractor {
	public String getGoldValue(String text, int goldIndex) throws AnalysisEngineProcessException {
		String gold = "";
		try {
			JsonDocument jsonDocument = GsonUtils.GSON.fromJson(text, JsonDocument.class);
			gold = jsonDocument.getGoldValue();
			if (StringUtils.isBlank(gold)) {
				gold = "_EMPTY_";
			}
		} catch (Exception e) {
			try (CSVParser parser = new CSVParser(new StringReader(text), CSVFormat.RFC4180)) {
				Iterator<CSVRecord> iter = parser.iterator();
				if (iter.hasNext()) {
					CSVRecord record = iter.next();
					// A record too short for goldIndex leaves gold as the empty string instead of
					// failing.
					if (record.size() > goldIndex) {
						gold = record.get(goldIndex);
						if (StringUtils.isBlank(gold)) {
							gold = "_EMPTY_";
						}
					}
				} else {
					throw new IllegalArgumentException("Document does not contain data");
				}
			} catch (Exception e1) {
				// Failures of the CSV fallback, including input with no records, surface as
				// AnalysisEngineProcessException.
				throw new AnalysisEngineProcessException(e1);
			}
		}

		return gold;
	}
}
