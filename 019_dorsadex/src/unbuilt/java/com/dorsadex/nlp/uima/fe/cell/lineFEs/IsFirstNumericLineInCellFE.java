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
 * This Cell-level Line Feature Extractor returns "1" in case it is the first numeric line in a cell
 * or else "0".
 */
public class IsFirstNumericLineInCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	/**
	 * Holds only "1" entries, keyed by the position of the focus annotation; any position absent
	 * here reads as "0" in extract.
	 */
	private Map<Position, String> featureMap = new TreeMap<>();

	public IsFirstNumericLineInCellFE() {
		super("IsFirstNumLineInCell");
	}

	@Override
	public void onStart(final Document doc, final Class<FOCUS_T> focusType) {
		super.onStart(doc, focusType);
		// "First" means first in the iteration order of each cell's line collection.
		final Map<CellAnnotation, Collection<LineAnnotation>> cellId2Lines = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
		for (final  Map.Entry<CellAnnotation , Collection<LineAnnotation>> cellId2LinesEntry : cellId2Lines.entrySet()) {
			final Collection<LineAnnotation> linesInCurrentCell = cellId2LinesEntry.getValue();
			final LineAnnotation firstNumericLine = findFirstNumericLine(linesInCurrentCell);

			if (firstNumericLine != null) {
                // With a line focus the line itself is marked; otherwise every focus annotation
                // inside that line is marked.
                if (LineAnnotation.class.isAssignableFrom(focusType))
					featureMap.put(Position.of(firstNumericLine), "1");
				else {
					for (final Annotation annotation : doc.selectCovered(focusType, firstNumericLine))
						featureMap.put(Position.of(annotation), "1");
				}
			}

		}
	}


	/** Retrieves the first (most top located)) line in the "linesInCurrentCell" which  consists a numeric value.
	 * @param linesInCurrentCell    a collection of lines in a given cell.
	 * @return The first a numeric line in the input collection*/
	private static LineAnnotation findFirstNumericLine(Collection<LineAnnotation> linesInCurrentCell) {
		LineAnnotation firstNumericLine = null;
		for (final LineAnnotation line : linesInCurrentCell){
			final String txtNoBlanks = line.getCoveredText().trim();
			if (Utilities.isTextNumber(txtNoBlanks)) {
				firstNumericLine = line;
				// Stop at the earliest match so later numeric lines never replace it.
				break;
			}
		}
		// Null when the cell has no numeric line; onStart then marks nothing for that cell.
		return firstNumericLine;
	}

	@Override
	public Collection<Feature> extract(final Document aDocument, final FOCUS_T aAnnotation)
			throws FeatureExtractorException {
		//Use a default value of "0" for any Annotation.
		String featureValue = featureMap.getOrDefault(Position.of(aAnnotation),"0");
		final Collection<Feature> ret = Collections.singletonList(new Feature(
				getName(), featureValue));
		return ret;
	}

	/** Notifies the annotator that the document is processed */
	@Override
	public void onComplete() {
		super.onComplete();
		// Cleared so positions from this document do not carry into the next.
		featureMap.clear();
	}
}
