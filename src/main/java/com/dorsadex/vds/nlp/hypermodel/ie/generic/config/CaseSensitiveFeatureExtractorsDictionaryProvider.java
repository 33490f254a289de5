/*
 * Supplies a fixed, unmodifiable case-sensitive keyword list holding only the upper-case word
 * TOTAL.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DataProvider;

import java.util.Collection;
import java.util.Collections;

public class CaseSensitiveFeatureExtractorsDictionaryProvider implements DataProvider<Collection<String>> {
	@Override
	public Collection<String> get() {
		return Collections.singletonList(
			"TOTAL"
		);
	}
}
