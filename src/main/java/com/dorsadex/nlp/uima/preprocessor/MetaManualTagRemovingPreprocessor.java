/*
 * Supplies a fixed two-rule map that replaces meta-manual-answer tags, raw or escaped with &lt;
 * and &gt;, by a single space; init ignores its parameters.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * replaces <meta-manual-answer> tags, plain or HTML-escaped, with spaces
 *
 */
public class MetaManualTagRemovingPreprocessor extends BaseRegexPreprocessor implements IParameterizedPreprocessor {

	/**
	 * The escaped form uses a lazy .*? up to the first &gt;, because [^>] would not stop at an
	 * escaped bracket.
	 */
	private static final Map<String, String> REGEX_REPLACEMENTS = ImmutableMap.of(
			"(?i)</?meta-manual-answer\\b[^>]*>", " "
			, "(?i)&lt;/?meta-manual-answer.*?&gt;", " "
			);

	@Override
	public void init(Map<String, String> parameters) {
		// no init data expected
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		return REGEX_REPLACEMENTS;
	}

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

}
