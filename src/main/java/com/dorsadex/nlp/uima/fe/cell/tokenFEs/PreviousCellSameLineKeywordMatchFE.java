/*
 * Checks whether the line in the nearest non-blank left neighbour cell, at the same position as
 * the focus line in its own cell, contains the keyword. It finds the focus line and focus cell,
 * takes the line's position among the cell's lines, walks left past blank cells, and returns an
 * empty list whenever any of these steps finds nothing. A match yields the feature PCSLKM_
 * followed by the keyword, with value "1".
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Takes a cell, finds its focus line, finds the line with the same index in the nearest non-blank left cell and
 * returns a feature indicating whether it contains specified keyword.
 */
@Deprecated
public class PreviousCellSameLineKeywordMatchFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "PCSLKM";

	private final String keyword;

	public PreviousCellSameLineKeywordMatchFE(String keywordText) {
		super(FEATURE_NAME);
		// Lowercasing and trimming once here lets extract compare against lowercased line text; a
		// null keyword would fail here with a NullPointerException.
		this.keyword = keywordText.toLowerCase().trim();
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		List<Feature> featureCollection = new ArrayList<>();

		LineAnnotation focusLine = SingleCoveringAnnotationCache.getFocusLine(document.getJCas(), focus);
		if (focusLine == null) {
			return Collections.emptyList();
		}
		CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), focus);
		if (focusCell == null) {
			return Collections.emptyList();
		}

		// If the focus line is the second line of its cell, the index is 1; -1 means the line lies
		// outside the cell's lines and ends the search.
		int lineIndexInCell = JCasUtil.selectCovered(LineAnnotation.class, focusCell).indexOf(focusLine);
		if (lineIndexInCell < 0) {
			return Collections.emptyList();
		}

		CellAnnotation left = focusCell.getNeighborLeft();
		// Blank neighbours are skipped, so an empty cell between two filled cells does not hide
		// the left one; reaching the row's left edge gives null.
		while (left != null && StringUtils.isBlank(left.getCoveredText())) {
			left = left.getNeighborLeft();
		}
		if (left == null) {
			return Collections.emptyList();
		}

		List<LineAnnotation> lines = JCasUtil.selectCovered(LineAnnotation.class, left);
		if (lines.isEmpty() || lines.size() == 0) {
			return Collections.emptyList();
		}
		// For example, a focus on line index 2 against a left cell with only two lines gives no
		// feature.
		if (lines.size() <= lineIndexInCell) {
			return Collections.emptyList();
		}
		LineAnnotation leftLine = lines.get(lineIndexInCell);
		if (leftLine == null) {
			return Collections.emptyList();
		}

		// The line is lowercased but not trimmed, so matching ignores case; the keyword may still
		// match in the middle of a word.
		boolean isContain = leftLine.getCoveredText().toLowerCase().contains(keyword);
		if (isContain) {
			featureCollection.add(new Feature(getName() + '_' + keyword, "1"));
		}

		return featureCollection;
	}

}
