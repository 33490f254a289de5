/*
 * Marks table cells by whether their column holds a single repeated value. onDocumentStart groups
 * each table's cells by column index. For each column with more than one cell, it collects the
 * distinct trimmed, non-empty texts: at most one gives AreAllCellsSameInColumn=1, more gives =0.
 * extract finds the element's focus cell and returns that cell's stored feature, and
 * onDocumentComplete clears the map.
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

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@DependsOn({Table.class, Cell.class})
@FeatureName(AreAllCellsSameInColumnFE.FEATURE_NAME)
public class AreAllCellsSameInColumnFE<T extends Element> implements FeatureExtractor<T> {
	public static final String FEATURE_NAME = "AreAllCellsSameInColumn";
	private transient Map<Cell, Feature> featuresPerCell = new HashMap<>();
	
	@OnInit
	public void onInit(CacheBuilder cacheBuilder, Class<T> elementType) {
		cacheBuilder.covered(Cell.class, Table.class);
		cacheBuilder.covered(Cell.class, elementType);
		cacheBuilder.covering(elementType, Cell.class);
	}
	
	@OnDocumentStart
	public void onDocumentStart(Document document, Class<T> elementType) {
		// Both features carry value 1.0 and differ only in the name suffix, so one instance of
		// each is shared by every cell.
		final Feature positive = new Feature(String.join("=", FEATURE_NAME, "1"), 1.0);
		final Feature negative = new Feature(String.join("=", FEATURE_NAME, "0"), 1.0);
		document.findAll(Table.class).forEach(table -> {
			Collection<Cell> cells = document.findCovered(Cell.class, table);
			Map<Integer, List<Cell>> cellsByColumn = cells.stream()
					.collect(Collectors.groupingBy(Cell::getColumnIndex, Collectors.toList()));
			// Single-cell columns are skipped, so their cells get no feature at all.
			cellsByColumn.values().stream().filter(c -> c.size() > 1).forEach(columnCells -> {
				// Example: texts " 5 ", "5" and "" reduce to {"5"}, so all three cells get =1;
				// texts "a" and "b" give =0. A column of only blank cells gives an empty set and
				// counts as positive.
				Set<String> texts = columnCells.stream().map(Element::getText).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
				if (texts.size() > 1) { // if there is more than one distinct non-empty value
					columnCells.forEach(cell -> featuresPerCell.put(cell, negative));
				} else {
					columnCells.forEach(cell -> featuresPerCell.put(cell, positive));
				}
			});
		});
	}
	
	@Override
	public List<Feature> extract(Document document, T element) {
		// A focus cell with no entry, such as one from a single-cell column, yields an empty list.
		Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
		if (featuresPerCell.containsKey(cell)) {
			return Collections.singletonList(featuresPerCell.get(cell));
		} else {
			return Collections.emptyList();
		}
	}
	
	@OnDocumentComplete
	public void onDocumentComplete() {
		featuresPerCell.clear();
	}
}
