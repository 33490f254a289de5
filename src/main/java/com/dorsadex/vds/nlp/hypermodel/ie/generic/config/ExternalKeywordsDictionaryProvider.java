/*
 * Reads the current field's code from the context and formats it into a reference-data path. If
 * the resource at that path exists, it parses the file as a CSV keyword dictionary; otherwise it
 * returns an empty list.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.nlp.model.configuration.DataProvider;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

/**
 * Loads CSV-dictionary with field code-related keywords from
 * /ref-data/{field code}/keywords.txt
 */
public class ExternalKeywordsDictionaryProvider implements DataProvider<Collection<String>> {
	private static final String KEYWORDS_REFERENCE_DATA_PATH = "/ref-data/%s/keywords.txt";

	private IeConfigurationContext context;

	public ExternalKeywordsDictionaryProvider(IeConfigurationContext context) {
		this.context = context;
	}

	@Override
	public Collection<String> get() {
		// For example, field code "amount" gives "/ref-data/amount/keywords.txt"; how the context
		// resolves that path is up to the context.
		Resource resource = context.getResource(
			String.format(KEYWORDS_REFERENCE_DATA_PATH, context.getField().getCode())
		);

		if (resourceExists(resource)) {
			return new CsvDictionaryKeywordProvider(resource).getDictionary();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Any exception while getting or checking the path, including a null resource, counts as a
	 * missing file, so get() returns the empty list instead of failing.
	 */
	private boolean resourceExists(Resource resource) {
		try {
			return Files.exists(resource.getPath());
		} catch (Exception e) {
			return false;
		}
	}
}
