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
 * This Cell-level Line Feature Extractor returns "1" in case it is the last numeric line in a cell
 * or else "0".
 */
public class IsLastNumericLineInCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	/**
	 * Holds only "1" entries; absent positions read as "0" in extract.
	 */
	private Map<Position, String> featureMap = new TreeMap<>();

	public IsLastNumericLineInCellFE() {
		super("IsLastNumLineInCell");
	}

	@Override
	public void onStart(final Document doc, final Class<FOCUS_T> focusType) {
		super.onStart(doc, focusType);
		final Map<CellAnnotation, Collection<LineAnnotation>> cellId2Lines = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
		for (final  Map.Entry<CellAnnotation , Collection<LineAnnotation>> cellId2LinesEntry : cellId2Lines.entrySet()) {
			final Collection<LineAnnotation> linesInCurrentCell = cellId2LinesEntry.getValue();
			// "Last" means last in the iteration order of the cell's line collection.
			final LineAnnotation lastNumericLine = findLastNumericLine(linesInCurrentCell);

			if (lastNumericLine != null) {
                // A line focus marks the line; any other focus marks each of its annotations
                // inside that line.
                if (LineAnnotation.class.isAssignableFrom(focusType))
					featureMap.put(Position.of(lastNumericLine), "1");
				else {
					for (final Annotation annotation : doc.selectCovered(focusType, lastNumericLine))
						featureMap.put(Position.of(annotation), "1");
				}
			}

		}
	}


	/** Retrieves the last (most bottom located)) line in the "linesInCurrentCell" which  consists a numeric value.
	 * @param linesInCurrentCell    a collection of lines in a given cell.
	 * @return The last a numeric line in the input collection*/
	private static LineAnnotation findLastNumericLine(Collection<LineAnnotation> linesInCurrentCell) {
		LineAnnotation lastNumericLine = null;
		for (final LineAnnotation line : linesInCurrentCell){
			final String txtNoBlanks = line.getCoveredText().trim();
			if (Utilities.isTextNumber(txtNoBlanks)) {
				// No break: each match overwrites the previous one, so the final numeric line
				// survives.
				lastNumericLine = line;
			}
		}

		// Null when no line in the cell is numeric.
		return lastNumericLine;
	}

	@Override
	public Collection<Feature> extract(final Document aDocument, final FOCUS_T aAnnotation)
			throws FeatureExtractorException {
		//Use a default value of "0" for any Annotation.
		String featureValue = featureMap.getOrDefault(Position.of(aAnnotation),"0");
		// Every annotation gets exactly one feature, "1" or "0".
		final Collection<Feature> ret = Collections.singletonList(new Feature(
				getName(), featureValue));
		return ret;
	}

	/** Notifies the annotator that the document is processed */
	@Override
	public void onComplete() {
		super.onComplete();
		// Cleared so positions do not carry into the next document.
		featureMap.clear();
	}
}
