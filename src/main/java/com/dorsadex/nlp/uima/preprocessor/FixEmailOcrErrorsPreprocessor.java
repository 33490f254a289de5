/*
 * Supplies an insertion-ordered map of regex rewrites for OCR-damaged e-mail addresses. Misreads
 * such as (S), (A), (5), © or fai become @, LCOM gains a dot, and spaces around dots next to the @
 * are closed up.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixEmailOcrErrorsPreprocessor extends BaseRegexPreprocessor {

	/**
	 * Please, please, please, !!!
	 * be careful with escape symbols here!
	 */
	@Override
	protected Map<String, String> getRegexpReplacement() {
      final Map<String, String> replacements = new LinkedHashMap<>();
      replacements.put("\\(?Â", "");
      replacements.put("(?i)(L)(COM)", "$1.$2");
      // The greedy (.*) backtracks to the last (S) that is followed by a dotted tail, so only the
      // final (S) on a line becomes @.
      replacements.put("(.*)\\(S\\)(\\S*\\.\\S*)", "$1@$2");
      replacements.put("(.*)\\(5\\)(\\S*\\.\\S*)", "$1@$2");
      replacements.put("(.*)\\(A\\)(\\S*\\.\\S*)", "$1@$2");
      replacements.put("(.*)[©®](\\S*\\.\\S*)", "$1@$2");
      replacements.put("(.*)fai(\\S*\\.\\S*)", "$1@$2");
      replacements.put("(\\S+)\\s*(\\.)\\s*(\\S+)@(\\S*\\.\\S*)", "$1$2$3@$4");
      replacements.put("(\\S*)@((?:\\p{N}|\\p{L})*)[\\.\\s]+(\\p{L}+)", "$1@$2\\.$3");
      replacements.put("([A-Z](?:\\p{N}|\\p{L})*)\\s+([A-Z](?:\\p{N}|\\p{L})*@\\S*\\.\\S*)", "$1\\.$2");
      return replacements;
	}

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

}
