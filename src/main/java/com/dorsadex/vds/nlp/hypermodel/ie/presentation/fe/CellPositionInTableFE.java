/*
 * Builds table-position features for a token. For each cell covering the token it adds the cell's
 * column number. For each covering row it adds the row's cell count and, when a covering cell
 * exists, the word shape of the first token after that cell within the row. Covering cells and
 * rows are looked up through the shared SingleCoveringAnnotationCache, and all features go into
 * one returned list.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Extracts the position of a token in a table: column index, column count and the word shape of the next token in the row
 */
@Deprecated
public class CellPositionInTableFE  extends BaseFeatureExtractor<Token> {

	private static String FEATURE_NAME = "TP";
	private static String FEATURE_COLUMN_INDEX = "column_index";
	private static String FEATURE_COLUMN_COUNT = "column_count";


	public CellPositionInTableFE() {
		super(FEATURE_NAME);
	}

	@Override
	public List<Feature> extract(Document document, Token focusAnnotation) {
		List<Feature> result = new ArrayList<Feature>();

		// find the covering cell
		Collection<CellAnnotation> cells = SingleCoveringAnnotationCache.getCache().getCoveringAnnotations(document, CellAnnotation.class, focusAnnotation);
		// A token outside any cell gets no column_index feature, and one feature is added for each
		// covering cell.
		for (CellAnnotation cell : cells) {
			result.add(new Feature(FEATURE_COLUMN_INDEX, cell.getColumnNumber()));

		}

		Collection<RowAnnotation> rows = SingleCoveringAnnotationCache.getCache().getCoveringAnnotations(document, RowAnnotation.class, focusAnnotation);
		for (RowAnnotation row : rows) {
			// The search runs from the end of the first covering cell to the end of the row, so it
			// finds tokens to the right of the token's cell and none inside it.
			if (!cells.isEmpty()) {
				Collection<Token> nextTokens = document.selectCovered(
					Token.class,
					cells.iterator().next().getEnd(),
					row.getEnd()
				);
				if (!nextTokens.isEmpty()) {
					result.add(new Feature("next_token_ws", getWordShape(nextTokens.iterator().next().getCoveredText())));
				}
			}
			
			// column_count counts the cells covered by the row and is added even when the token
			// lies in no cell.
			result.add(new Feature(FEATURE_COLUMN_COUNT, document.selectCovered(CellAnnotation.class, row).size()));
		}

		return result;
	}



	/**
	 * Maps each ASCII uppercase letter to X, each lowercase letter to x and each digit to 9,
	 * leaving other characters as they are; for example "Total-12" becomes "Xxxxx-99".
	 */
	private String getWordShape(String string) {
		return string.replaceAll("[A-Z]", "X").replaceAll("[a-z]", "x").replaceAll("[0-9]", "9");
	}
}
