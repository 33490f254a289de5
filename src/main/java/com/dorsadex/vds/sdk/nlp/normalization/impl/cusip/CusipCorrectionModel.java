package com.dorsadex.vds.sdk.nlp.normalization.impl.cusip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The CUSIP correction model - contains the context sizes and the confusion matrices
 * 
 */
public class CusipCorrectionModel extends CusipCorrectionModelBase {
	
	/**
	 * Correct CUSIP
	 * @param extractedCUSIP -  a CUSIP candidate extracted by the NER model
	 * @return a pair - a corrected CUSIP and a score (if a new CUSIP has been built then the score is >0, otherwise = 0, meaning that the CUSIP cannot be built) 
	 */
	public Pair<String, Double> correctCusip(String extractedCUSIP) {
		// A fresh corrector per call keeps one correction's graph, edge map and score apart from
		// any other.
		CusipCorrector corrector = new CusipCorrector();
		corrector.setLeftContext(getLeftContext());
		corrector.setRightContext(getRightContext());
		corrector.setConfusionMatrices(getConfusionMatrices());
		// Arguments evaluate left to right, so the score read is the one this correction set; it
		// stays 0 when no CUSIP is built.
		return Pair.of(corrector.correctCusip(extractedCUSIP), corrector.getScore());
	}
	
	/**
	 * Each entry must be an object with an integer "value"; only the key's first character is
	 * kept, so keys sharing it overwrite each other.
	 */
	private static Map<Character, MutableInt> json2Map (JsonObject json) {
		Map<Character, MutableInt> result = new ConcurrentHashMap<>();
		for (Map.Entry<String, JsonElement> entry: json.entrySet()) {
			int value = ((JsonObject) entry.getValue()).get("value").getAsInt();
			result.put(entry.getKey().charAt(0), new MutableInt(value));
		}
		return result;
	}
	
	private static Map<String, Map<Character, MutableInt>> json2Matrix (JsonObject json) {
		Map<String, Map<Character, MutableInt>> result = new ConcurrentHashMap<>();
		for (Map.Entry<String, JsonElement> entry: json.entrySet()) {
			result.put(entry.getKey(), json2Map((JsonObject) entry.getValue()));
		}
		return result;
	}
	
	/**
	 * Load a json file containing the confusion matrices
	 * @param in - an input (json) file
	 * @throws IOException if the input cannot be read
	 */
	public void load(Reader in) throws IOException {
		String content = IOUtils.toString(in);
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(content).getAsJsonObject();
		leftContext = jsonObject.get(CusipCorrectionUtils.JSON_ID_LEFT_CONTEXT).getAsInt();
		rightContext = jsonObject.get(CusipCorrectionUtils.JSON_ID_RIGHT_CONTEXT).getAsInt();
		JsonArray array = jsonObject.getAsJsonArray(CusipCorrectionUtils.JSON_ID_MATRICIES);
		// Exactly nine matrices are appended, one per CUSIP position; a shorter array throws, and
		// extra entries are ignored.
		for (int i = 0; i < 9; i++) {
			confusionMatrices.add(json2Matrix((JsonObject) array.get(i)));
		}
	}
}
