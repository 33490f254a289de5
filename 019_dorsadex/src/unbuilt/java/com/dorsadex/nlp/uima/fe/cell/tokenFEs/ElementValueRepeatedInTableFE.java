/*
 * Counts, for each focus element inside a table, how many times its lowercased, trimmed text
 * occurs in that table's lowercased, trimmed text, and serves that count as a per-element feature.
 * onInit must run first, since it creates the result map and registers the focus-class/Table
 * pairing with the cache builder. onStart fills the map for the whole document, extract only looks
 * elements up, and onComplete empties the map between documents.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@FeatureName(ElementValueRepeatedInTableFE.FEATURE_NAME)
public class ElementValueRepeatedInTableFE<T extends Element> implements FeatureExtractor<T> {

	public static final String FEATURE_NAME = "CAARIT";

	private static final String UNDERSCORE = "_";

	/**
	 * Per-document results keyed by focus element; each value is a one-element list.
	 */
	private Map<T, List<Feature>> featuresMap;

	@OnInit
	public void onInit(CacheBuilder cacheBuilder, Class<T> focusClass) {
		this.featuresMap = new HashMap<>();
		cacheBuilder.bidirectional(focusClass, Table.class);
	}

	@OnDocumentStart
	public void onStart(Document document, Class<T> focusClass) {
		final List<Table> tables = document.findAll(Table.class);

		tables.forEach(table -> {
			final Object2IntOpenHashMap<String> valuesCount = new Object2IntOpenHashMap<>();
			final String tableText = table.getText().trim().toLowerCase();
			final List<T> elements = ElementExtractorUtil.findAllFocusElements(document, focusClass, table);
			elements.forEach(element -> {
				final String elementText = element.getText().trim().toLowerCase();
				// Per-table cache so that repeated texts are counted once; a stored count of 0
				// looks the same as an absent entry, so that text is counted again.
				int count = valuesCount.getOrDefault(elementText, 0);
				if (count == 0) {
					// countMatches counts non-overlapping occurrences, so element "a" in table
					// text "a b a" gives 2.
					count = StringUtils.countMatches(tableText, elementText);
					valuesCount.put(elementText, count);
				}
				// The name embeds the element text, so the example above yields feature CAARIT_a
				// with value 2.
				final Feature feature = new Feature(FEATURE_NAME + UNDERSCORE + elementText, count);
				featuresMap.put(element, Collections.singletonList(feature));
			});
		});
	}

	@Override
	public Collection<Feature> extract(Document document, final T element) {
		// Elements not found in any table during onStart get no features.
		return this.featuresMap.getOrDefault(element, Collections.emptyList());
	}

	@OnDocumentComplete
	public void onComplete() {
		this.featuresMap.clear();
	}
}
