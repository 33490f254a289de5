package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.api.preprocessor.IParameterizedPreprocessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * replaces tags, plain or HTML-escaped, with spaces,
 * leaving only those mentioned in the keptTags parameter;
 * does nothing when no kept tags are configured
 *
 */
public class TagRemovingPreprocessor extends BaseRegexPreprocessor implements IParameterizedPreprocessor {

	public static final String PARAM_KEPT_TAGS = "keptTags";

	private String keptTags;

	@Override
	protected Map<String, String> getRegexpReplacement() {
		final Map<String, String> replacements = new HashMap<>();
		if (StringUtils.isNotBlank(keptTags)) {
			// keptTags is inserted raw as a regex alternative, e.g. "b|i". The lookahead only
			// checks the start of the name, so "b" also keeps "<br>".
			replacements.put("(?i)</?(?!" + keptTags + ")\\b[^>]*>", " ");
			replacements.put("(?i)&lt;/?(?!" + keptTags + ").*?&gt;", " ");
		}
		// When keptTags is blank or unset, the map is empty and no tags are removed.
		return replacements;
	}

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

	@Override
	public void init(Map<String, String> parameters) {
		// A missing key leaves keptTags null, which disables removal. A null parameter map throws.
		keptTags = parameters.get(PARAM_KEPT_TAGS);
	}

}
