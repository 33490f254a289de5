/*
 * Drops carriage returns and quotes, collapses whitespace runs, and pads every opening and closing
 * tag with spaces so tags become separate tokens. The rules sit in a HashMap and run in its
 * iteration order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SharesOutstandingIePreprocessor extends BaseRegexPreprocessor {

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		Map<String, String> result = new HashMap<>();

		result.put("\\r", ""); //carriage return
		result.put("\"", " "); //remove quotation mark
		result.put("(\\s|\t| )+", " "); //remove duplicated spaces and tabs

		result.put("(<[^/>]+>)", " $1 ");
		result.put("(</[^/>]+>)", " $1 ");

		return result;
	}
}
