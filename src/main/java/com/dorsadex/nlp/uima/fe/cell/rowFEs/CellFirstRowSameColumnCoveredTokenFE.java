/*
 * Gives each focus element the distinct tokens of the same-column cell in one chosen row, one
 * binary feature per token. The work is done ahead of time: init creates the map and registers
 * covered lookups, documentStart fills the map, extract only reads it, and documentComplete
 * empties it for the next document. documentStart must therefore run before extract for a
 * document, or every lookup returns an empty list.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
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
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@DependsOn({ Token.class, Row.class, Cell.class })
@FeatureName(CellFirstRowSameColumnCoveredTokenFE.FEATURE_NAME)
public class CellFirstRowSameColumnCoveredTokenFE<T extends Element> implements FeatureExtractor<T> {

	public static final String FEATURE_NAME = "CFRSCCT_";

	private static final String WK_DIGIT_GROUP_NUMBER = "WK_DigitGroupNumber";

	// All focus elements of one cell share the same feature list instance.
	private Map<T, List<Feature>> focusedElementsFeatures;

	@OnInit
	public void init(CacheBuilder cacheBuilder, Class<T> focusedElementClass) {
		focusedElementsFeatures = new HashMap<>();

		cacheBuilder.covered(focusedElementClass, Cell.class);
		cacheBuilder.covered(Cell.class, Row.class);
	}

	@OnDocumentStart
	public void documentStart(Document document, Class<T> focusedElementClass) {
		Collection<Cell> cells = document.findAll(Cell.class);
		if (cells.isEmpty()) {
			return;
		}

		Collection<Row> rows = document.findAll(Row.class);
		if (rows.isEmpty()) {
			return;
		}

		// The row used is whichever one findAll returns first; every cell, including the cells of
		// that row, is matched against it.
		Row row = rows.iterator().next();
		for (Cell cell : cells) {
			List<T> focusElements = ElementExtractorUtil.findAllFocusElements(document, focusedElementClass, cell);
			if (focusElements.isEmpty()) {
				continue;
			}

			int columnIndex = cell.getColumnIndex();
			// No entry is made when that row has no cell at this column index, so extract then
			// returns an empty list for these elements.
			Optional<Cell> cellOpt = findFirstCellInColumn(document, row, columnIndex);
			if (cellOpt.isPresent()) {
				Cell firstRowCell = cellOpt.get();

				Set<String> tokensOfFirstCell = collectTokenKeys(document, firstRowCell);
				// A matched cell with no tokens also leaves its focus elements without an entry.
				if (tokensOfFirstCell.isEmpty()) {
					continue;
				}

				List<Feature> features = toFeatures(tokensOfFirstCell);
				for (T focusElement : focusElements) {
					focusedElementsFeatures.put(focusElement, features);
				}
			}
		}
	}

	@Override
	public Collection<Feature> extract(Document document, T focusElement) {
		return focusedElementsFeatures.getOrDefault(focusElement, Collections.emptyList());
	}

	@OnDocumentComplete
	public void documentComplete() {
		focusedElementsFeatures.clear();
	}

	// Returns the first covered cell with a matching column index, in the order findCovered yields
	// them.
	private static Optional<Cell> findFirstCellInColumn(Document document, Row row, int columnIndex) {
		return document.findCovered(Cell.class, row).stream().filter(c -> c.getColumnIndex() == columnIndex)
				.findFirst();
	}

	// A set, so a repeated token yields one feature; its iteration order, and so the feature
	// order, is unspecified.
	private Set<String> collectTokenKeys(Document document, Cell cell) {
		Set<String> tokens = new HashSet<>();
		for (Token token : document.findCovered(Token.class, cell)) {
			tokens.add(toTokenKey(token));
		}
		return tokens;
	}

	private List<Feature> toFeatures(Set<String> tokens) {
		List<Feature> features = new ArrayList<>();
		for (String token : tokens) {
			features.add(new Feature(prefixFeatureName(token), 1.0));
		}
		return features;
	}

	private static String prefixFeatureName(String token) {
		return FEATURE_NAME + token;
	}

	// Text accepted by Utilities.isDigitGroupNumberMatchPartially collapses to the shared
	// WK_DigitGroupNumber key, so differing numbers give the single feature
	// CFRSCCT_WK_DigitGroupNumber; other text is trimmed, so " Total " gives CFRSCCT_Total.
	private static String toTokenKey(Token token) {
		String text = token.getText();

		if (Utilities.isDigitGroupNumberMatchPartially(text)) {
			return WK_DIGIT_GROUP_NUMBER;
		} else {
			return text.trim();
		}
	}

}
