/*
 * Provides ordered regex rewrites for 13-G filing markup: a trailing percent sign moves inside
 * percent_uc, and row, cell, paragraph and break tags become line breaks before whitespace is
 * collapsed.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * regex fixes for SEC 13-G forms
 *
 */
public class Form13GRegexPreprocessor extends BaseRegexPreprocessor {

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		final Map<String, String> replacements = new LinkedHashMap<>();
		replacements.put("</percent_uc>[ ]?%", "%</percent_uc>");
		//improving text alignment
		replacements.put("</?(br|tr|p)( [^>]*)?>", "\n");
		replacements.put("</?(td|th)( [^>]*)?>", "\n");
		replacements.put("[Nn][Oo] \\.", "No. ");
		//whitespace normalization
		replacements.put("[\\n\\r]+", "==NEWLINE==");
		replacements.put("([ \\t]|&nbsp;)+", " ");
		replacements.put("(\\s*==NEWLINE==\\s*)+", "\n");
		return replacements;
	}


}
