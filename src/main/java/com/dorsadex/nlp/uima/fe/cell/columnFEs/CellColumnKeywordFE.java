/*
 * Flags keywords that appear anywhere in a cell's table column. The constructor lowercases the
 * keyword list once. onDocumentStart groups each table's cells by column and lowercases the
 * column's texts. For each keyword that is a substring of at least one text, it adds one feature
 * ClClmnKwrd_<keyword> with value 1. Every cell of the column shares that feature collection, and
 * extract returns it for the element's focus cell, or an empty list when the cell has no entry.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 1. Collects the lowercased texts of all cells in the column containing the cell
 * 2. Checks which of the given keywords occur in those texts
 * 3. Creates feature "ClClmnKwrd_#{keyword}" for each keyword found
 *
 * @see #extract(Document, Element)
 *
 */
@DependsOn({Cell.class, Table.class})
@FeatureName(CellColumnKeywordFE.FEATURE_NAME)
public class CellColumnKeywordFE<T extends Element> implements FeatureExtractor<T> {
	public static final String FEATURE_NAME = "ClClmnKwrd";
	// All cells of one column share a single collection object, so a caller that modifies what
	// extract returns changes it for the whole column.
	private transient Map<Cell, Collection<Feature>> featuresMap;
	private List<String> dictionary;

	public CellColumnKeywordFE(List<String> keywords) {
		this.featuresMap = new HashMap<>();
		// Keywords are lowercased here and texts in onDocumentStart, so matching ignores case; a
		// keyword listed twice yields its feature twice.
		this.dictionary = keywords.stream().map(String::toLowerCase).collect(Collectors.toList());
	}

	@OnInit
	public void onInit(CacheBuilder cacheBuilder, Class<T> elementType) {
		cacheBuilder.covering(Cell.class, Table.class);
	}

	@OnDocumentStart
	public void onDocumentStart(Document document, T e) {
		document.findAll(Table.class).forEach(table -> {
			Collection<Cell> cells = document.findCovered(Cell.class, table);
			Map<Integer, List<Cell>> cellsByColumn = cells.stream()
					.collect(Collectors.groupingBy(Cell::getColumnIndex, Collectors.toList()));
			cellsByColumn.values().forEach(columnCells -> {
				Set<String> texts = columnCells.stream().map(cell -> cell.getText().toLowerCase()).collect(Collectors.toSet());
				Collection<Feature> features = new ArrayList<>();
				for (String word : dictionary) {
					for (String text : texts) {
						// Substring match: keyword "tax" in text "pre-tax income" counts. The
						// break stops at the first matching text, so each keyword entry adds at
						// most one feature per column.
						if (text.contains(word)) {
							features.add(new Feature(new StringBuilder(FEATURE_NAME).append("_").append(word).toString(), 1));
							break;
						}
					}
				}
				columnCells.forEach(cell -> {
					featuresMap.put(cell, features);
				});
			});
		});
	}

	@Override
	public Collection<Feature> extract(Document document, T element) {
		Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
		return featuresMap.getOrDefault(cell, Collections.emptyList());
	}

	@OnDocumentComplete
	public void onDocumentComplete() {
		featuresMap.clear();
	}

}
