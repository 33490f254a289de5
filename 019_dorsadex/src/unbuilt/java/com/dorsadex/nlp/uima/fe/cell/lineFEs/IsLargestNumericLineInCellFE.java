/*
 * Marks, for each cell, the numeric line with the greatest value. onStart groups lines by their
 * covering cell and picks the largest with findLargestNumericLine. It then stores "1" for that
 * line and "0" for every other numeric line in featureMap, keyed by position. extract only looks
 * that map up, so onStart must run for a document before extract, and onComplete empties it
 * afterwards. Lines whose trimmed text is not numeric get no entry at all.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This Cell-level Line Feature Extractor returns "1" in case it is the biggest numeric line in a cell
 * or else "0".
 */
public class IsLargestNumericLineInCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	private Map<Position, String> featureMap = new TreeMap<>();

	public IsLargestNumericLineInCellFE() {
		super("IsLargestNumLineInCell");
	}

	@Override
	public void onStart(final Document doc, final Class<FOCUS_T> focusType) {
		super.onStart(doc, focusType);
		final Map<CellAnnotation, Collection<LineAnnotation>> cellId2Lines = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
		for (final  Map.Entry<CellAnnotation , Collection<LineAnnotation>> cellId2LinesEntry : cellId2Lines.entrySet()) {
			final Collection<LineAnnotation> linesInCurrentCell = cellId2LinesEntry.getValue();

			//Find the max line in current cell
			LineAnnotation maxLine = findLargestNumericLine(linesInCurrentCell);

			//Determine feature value.
			for (final LineAnnotation line : linesInCurrentCell) {
				final String txtNoBlanks = line.getCoveredText().trim();
				if (Utilities.isTextNumber(txtNoBlanks)) {
					String featureValue = "0";
					// Identity comparison works because maxLine is taken from this same
					// collection. When no line could be converted, maxLine is null and every
					// numeric line gets "0".
					if (line == maxLine){
						featureValue = "1";
						// When the focus is itself a line, the line's position is the key;
						// otherwise every focus annotation covered by the line inherits its value.
						if (LineAnnotation.class.isAssignableFrom(focusType)) {
							featureMap.put(Position.of(line), featureValue);
						} else {
							for (final Annotation annotation : doc.selectCovered(focusType, maxLine))
								featureMap.put(Position.of(annotation), featureValue);
						}
					} else {
						if (LineAnnotation.class.isAssignableFrom(focusType)) {
							featureMap.put(Position.of(line), featureValue);
						} else {
							for (final Annotation annotation : doc.selectCovered(focusType, line))
								featureMap.put(Position.of(annotation), featureValue);
						}
					}
				}
			}
		}
	}

	private static LineAnnotation findLargestNumericLine(Collection<LineAnnotation> linesInCurrentCell){
		//Find the max line in current cell; lines whose text cannot be converted are skipped
		double maxSoFar = Double.NEGATIVE_INFINITY;
		LineAnnotation maxLine = null;
		for (final LineAnnotation line : linesInCurrentCell){
			final String txtNoBlanks = line.getCoveredText().trim();
			if (Utilities.isTextNumber(txtNoBlanks)) {
				// A conversion failure leaves the score at negative infinity, which never beats
				// the starting maximum, so such a line is never chosen.
				double score = Double.NEGATIVE_INFINITY;
				try {
					score = Utilities.convertToNum(txtNoBlanks);
				} catch (Exception e) {
				}

				// Strict comparison keeps the earliest of equal values: for lines "3", "7", "7"
				// the first "7" wins.
				if (score > maxSoFar) {
					maxSoFar = score;
					maxLine = line;
				}
			}
		}
		return maxLine;
	}

	@Override
	public Collection<Feature> extract(final Document aDocument, final FOCUS_T aAnnotation)
			throws FeatureExtractorException {
		Collection<Feature> ret = Collections.emptyList();

		String featureValue = featureMap.get(Position.of(aAnnotation));
		// A missing entry, such as a non-numeric line, yields an empty collection rather than a
		// "0" feature.
		if (featureValue != null){
			ret = Collections.singletonList(new Feature(
					getName(), featureValue));
		}
		return ret;
	}

	/** Notifies the annotator that the document is processed */
	@Override
	public void onComplete() {
		super.onComplete();
		featureMap.clear();
	}
}
