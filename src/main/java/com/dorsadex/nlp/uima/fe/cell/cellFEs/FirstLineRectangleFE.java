/*
 * Gives elements the layout rectangle of the first line of the cell they lie in. onDocumentStart
 * walks every cell, takes its first covered line and the first layout block covering that line,
 * and stores the line index and the block's four edges. The key is the Position of the cell
 * itself, or of each element of the requested type inside it. extract looks the element up and
 * turns the stored numbers into five features, so the map must be filled before extract runs or
 * only empty lists come back. onDocumentComplete empties the map between documents.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @see #extract(Document, Element)
 */
@FeatureName(FirstLineRectangleFE.FEATURE_NAME)
public class FirstLineRectangleFE<T extends Element> implements FeatureExtractor<T> {
	public static final String FEATURE_NAME = "FirstLineRect";
	/**
	 * TreeMap needs Position keys to be comparable, and a later put with an equal Position
	 * replaces the earlier rectangle.
	 */
	private Map<Position, Coordinates> featureMap = new TreeMap<>();
	
	@OnDocumentStart
	public void onDocumentStart(Document document, Class<T> elementType) {
		Map<Cell, Collection<Line>> cellLines = document.findAllCovered(Cell.class, Line.class);
		for (Map.Entry<Cell, Collection<Line>> cellLine : cellLines.entrySet()) {
			Cell cell = cellLine.getKey();
			Collection<Line> lines = cellLine.getValue();

			// A cell with no covered lines yields null and is skipped; getFirst takes the first
			// line in the collection's own iteration order.
			Line firstLine = lines.isEmpty() ? null : Iterables.getFirst(lines, null);
			// Only the first covering layout block is used, and a cell whose first line has none
			// gets no entry, so its elements produce no features.
			LayoutBlock firstBlock = firstLine == null ? null : Iterables.getFirst(document.findCovering(LayoutBlock.class, firstLine), null);
			if (firstBlock != null) {
				Coordinates res = new Coordinates(firstLine.getLineIndex(), firstBlock.getLeftPosition(), firstBlock.getRightPosition(), firstBlock.getTopPosition(), firstBlock.getBottomPosition());
				// When the requested type is Cell or a subtype, the cell is the key; otherwise
				// every element of that type inside the cell shares the same Coordinates object.
				if (Cell.class.isAssignableFrom(elementType)) {
					@SuppressWarnings("unchecked")
					Position cellPosition = Position.of(cell);
					featureMap.put(cellPosition, res);
				} else {
					for (Element element : document.findCovered(elementType, cellLine.getKey())) {
						@SuppressWarnings("unchecked")
						Position elementPosition = Position.of(element);
						featureMap.put(elementPosition, res);
					}
				}
			}
		}
	}
	
	/**
	 * Generate 5 features:
	 * 	1. 'FirstLineRect_Base' feature with value as {@link Line#getLineIndex()}
	 *  2. Layout block left position as 'FirstLineRect_Left' feature
	 *  3. Layout block right position as 'FirstLineRect_Right' feature
	 *  4. Layout block top position as 'FirstLineRect_Top' feature
	 *  5. Layout block bottom position as 'FirstLineRect_Bottom' feature
	 */
	@Override
	public Collection<Feature> extract(Document document, T element) {
		Coordinates coord = featureMap.get(Position.of(element));
		if (coord == null) {
			return Collections.emptyList();
		} else {
			List<Feature> features = new ArrayList<>();
			// Example: a first line with index 3 in a block at left 10, right 200, top 50, bottom
			// 70 gives FirstLineRect_Base=3, _Left=10, _Right=200, _Top=50, _Bottom=70.
			Feature prefix = new Feature(FEATURE_NAME + "_Base", coord.lineIndex);
			features.add(prefix);
			features.add(new Feature(FEATURE_NAME + "_Left", coord.left));
			features.add(new Feature(FEATURE_NAME + "_Right", coord.right));
			features.add(new Feature(FEATURE_NAME + "_Top", coord.top));
			features.add(new Feature(FEATURE_NAME + "_Bottom", coord.bottom));
			return features;
		}
	}
	
	@OnDocumentComplete
	public void onDocumentComplete() {
		featureMap.clear();
	}
	
	/**
	 * Immutable snapshot of one first-line rectangle, copied straight from the Line and
	 * LayoutBlock getters.
	 */
	static class Coordinates {
		final int lineIndex;
		final int left, right, top, bottom;
		
		Coordinates(int lineIndex, int left, int right, int top, int bottom) {
			this.lineIndex = lineIndex;
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}
}
