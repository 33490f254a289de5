package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Renames pay_date tags to payable_date, removes header and remove tags
 * and normalizes spacing around colons.
 */
public class BenDividendsRegexPreprocessor extends BaseRegexPreprocessor {

	/**
	 * This preprocessor supplies its rules only through the map below, so the collection form
	 * stays null.
	 */
	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		Map<String, String> replacements = new HashMap<>();
		// Only the opening fragment is matched, so the tag keeps its attributes and closing
		// bracket: "<pay_date x>" becomes "<payable_date x>".
		replacements.put("<pay_date", "<payable_date");
		replacements.put("</pay_date", "</payable_date");
		replacements.put("</?header[^>]*>", "");
		replacements.put("</?remove[^>]*>", "");
		// Colons are padded on both sides so they stand as separate tokens; "[ ]+" below folds the
		// doubled spaces this can create.
		replacements.put(":", " : ");
		replacements.put("[ ]+", " ");
		return replacements;
	}

}
