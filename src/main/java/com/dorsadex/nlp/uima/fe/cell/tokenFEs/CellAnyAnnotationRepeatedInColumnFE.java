/*
 * Counts how often the focus text occurs in the other cells of its column, and emits that count
 * under a name carrying the text. onStart walks each cell's up and down neighbor chains, counts
 * occurrences for the cell or for each focus annotation inside it, and stores the results keyed by
 * position. Extract only looks them up and onComplete clears them, so onStart must run for a
 * document first.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellAnyAnnotationRepeatedInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	/**
	 * A TreeMap keyed by Position.of, so lookups go by position value, not annotation identity.
	 * Annotations whose positions compare equal share one entry, and the later put wins.
	 */
	private Map<Position, Pair<String, Integer>> featureMap = new TreeMap<>();
	public static final String FEATURE_NAME = "CAARIC";

	public CellAnyAnnotationRepeatedInColumnFE() {
		super(FEATURE_NAME);
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> annotationClass) {
		super.onStart(document, annotationClass);
		final Collection<CellAnnotation> cells = document.select(CellAnnotation.class);
		// Cell texts are read once, untrimmed, so the neighbor walks reuse them instead of reading
		// the covered text again for every cell.
		final Map<CellAnnotation, String> cellValues = cells.stream()
				.collect(Collectors.toMap(Function.identity(), Annotation::getCoveredText));
		for (final CellAnnotation cell : cells) {
			final List<String> neighborValues = neighborValues(cell, cellValues);
			if (CellAnnotation.class.isAssignableFrom(annotationClass)) {
				Pair<String, Integer> pair = countInColumn(neighborValues, cell);
				featureMap.put(Position.of(cell), pair);
			} else {
				// Every focus annotation inside a cell is measured against the same column values,
				// so two focus annotations in one cell see the same neighbors.
				for (FOCUS_T focusAnnotation : document.selectCovered(annotationClass, cell)) {
					Pair<String, Integer> pair = countInColumn(neighborValues, focusAnnotation);
					featureMap.put(Position.of(focusAnnotation), pair);
				}
			}
		}
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		Pair<String, Integer> pair = featureMap.get(Position.of(focusAnnotation));
		if (pair != null) {
			// The name carries the trimmed text, for example CAARIC_Net with value 3.
			return Collections.singletonList(new Feature(getName() + "_" + pair.getLeft(), pair.getRight()));
		}
		return Collections.emptyList();
	}

	private static Pair<String, Integer> countInColumn(List<String> neighborValues, Annotation focusAnnotation) {
		// Only the focus text is trimmed. Matching is case-sensitive and sums every
		// non-overlapping occurrence in each neighbor, so the focus Net with neighbors Net and Net
		// Net gives 3. An empty focus text gives 0.
		String annotationText = focusAnnotation.getCoveredText().trim();
		int matches = 0;
		for (String value : neighborValues) {
			matches += StringUtils.countMatches(value, annotationText);
		}
		return Pair.of(annotationText, matches);
	}

	/**
	 * Collects the cells above, following getNeighborUp until null, then the cells below. The cell
	 * itself is excluded, so its own occurrence never counts. A neighbor absent from cellValues
	 * adds null, which countMatches counts as 0.
	 */
	private static List<String> neighborValues(CellAnnotation cell, Map<CellAnnotation, String> cellValues) {
		final List<String> dependentValues = new ArrayList<>();
		CellAnnotation neighborUp = cell.getNeighborUp();
		while (neighborUp != null) {
			dependentValues.add(cellValues.get(neighborUp));
			neighborUp = neighborUp.getNeighborUp();
		}
		CellAnnotation neighborDown = cell.getNeighborDown();
		while (neighborDown != null) {
			dependentValues.add(cellValues.get(neighborDown));
			neighborDown = neighborDown.getNeighborDown();
		}
		return dependentValues;
	}

	@Override
	public void onComplete() {
		super.onComplete();
		featureMap.clear();
	}
}
