/*
 * Gives each line its 1-based position among the lines of its cell, counted in the order the
 * covered-line collection is iterated. On the UIMA path, onStart precomputes the numbers into
 * featureMap, extract looks them up, and onComplete clears the map so the next document starts
 * empty. The SDK extract works on demand instead: it locates the element's cell and the line that
 * holds it, and encodes the number in the feature name with value 1.
 */
package com.dorsadex.nlp.uima.fe.cell.lineFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts the line number of a line in its coresponding Cell
 * Example input:
 * line1
 * line2
 * line3
 * will result in:
 * line1 (line number 1)
 * line2 (line number 2)
 * line3 (line number 3)
 * */
@DependsOn({Cell.class, Line.class})
public class LineNumberInCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

	private Map<Position, Integer> featureMap = new TreeMap<>();

	public LineNumberInCellFE() {
		super("LineNumberInCell");
	}

	@Override
	public void onStart(final Document doc, final Class<FOCUS_T> focusType) {
		super.onStart(doc, focusType);
		final Map<CellAnnotation, Collection<LineAnnotation>> cellId2Lines = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
		for (final Map.Entry<CellAnnotation, Collection<LineAnnotation>> cellId2LinesEntry : cellId2Lines.entrySet()) {
			final Collection<LineAnnotation> linesInCurrentCell = cellId2LinesEntry.getValue();

			// The counter restarts for each cell, so a cell with three lines numbers them 1, 2, 3.
			int lineNumber = 1; //start indexing line number at 1
			//Count the lines inside the current cell
			for (final LineAnnotation line : linesInCurrentCell) {
				// If a line lies in more than one cell, the cell visited last overwrites its
				// number.
				if (LineAnnotation.class.isAssignableFrom(focusType))
					featureMap.put(Position.of(line), lineNumber);
				else {
					for (final Annotation annotation : doc.selectCovered(focusType, line))
						featureMap.put(Position.of(annotation), lineNumber);
				}

				lineNumber++;
			}
		}
	}

	@Override
	public Collection<Feature> extract(final Document aDocument, final FOCUS_T aAnnotation)
			throws FeatureExtractorException {
		Collection<Feature> ret = Collections.emptyList();
		final Integer value = featureMap.get(Position.of(aAnnotation));
		// Annotations not covered by any cell's line were never stored and get no feature.
		if (value == null)
			return ret;
	    ret = Collections.singletonList(new Feature(
				getName(), value));
		return ret;
	}

	@Override
	public void onComplete() {
		super.onComplete();
		featureMap.clear();
	}

	/**
	 * The same number for an SDK element: the position, from 1, of the line of its cell that
	 * holds it.
	 */
	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
		Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
		List<Line> lines = cell == null ? Collections.emptyList() : document.findCovered(Line.class, cell);
		for (int i = 0; i < lines.size(); i++) {
			// Containment is inclusive at both ends, and the first line that holds the whole
			// element wins. For an element at 10 to 15 with lines at 0 to 8 and 9 to 20, the
			// result is "LineNumberInCell=2". An element spanning two lines matches none and gets
			// an empty list.
			if (lines.get(i).getBegin() <= element.getBegin() && element.getEnd() <= lines.get(i).getEnd()) {
				return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + (i + 1), 1));
			}
		}
		return Collections.emptyList();
	}
}
