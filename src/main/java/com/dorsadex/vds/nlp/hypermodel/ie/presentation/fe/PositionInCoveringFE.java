/*
 * Generic feature extractor for the focus annotation. For each searchClass annotation covering it,
 * it reports where the focus sits among the focusClass annotations inside that cover, and whether
 * the cover holds one or several of them. Covering lookups go through
 * SingleCoveringAnnotationCache, and the features for all covers are appended to one list.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.presentation.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
/**
 * Extract position of focus token in a cell
 */
public class PositionInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	private static String FEATURE_NAME = "PinC";
	private static String FEATURE_POSITION_IN_CELL = "pos_in_cell";
	private static String FEATURE_CELL_SIZE = "cell_size";

	private final Class<FOCUS_T> focusClass;
	private final Class<SEARCH_T> searchClass;


	public PositionInCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass) {
		super(FEATURE_NAME);
		this.focusClass = focusClass;
		this.searchClass = searchClass;
	}

	@Override
	public List<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
		List<Feature> result = new ArrayList<Feature>();

		// find the covering single value cell
		Collection<SEARCH_T> coveringAnnotations = SingleCoveringAnnotationCache.getCache().getCoveringAnnotations(document, searchClass, focusAnnotation);
		// Each covering annotation adds one pos_in_cell and one cell_size feature; nothing
		// covering the focus means an empty result.
		for (SEARCH_T covering : coveringAnnotations) {
			List<FOCUS_T> coveredAnnotations = document.selectCovered(focusClass, covering);
			String positionInCell;
			// With covered tokens [A, B, C], A gives begin, B middle and C end, and a lone token
			// is at index 0 and so gives begin. If the focus is not in a non-empty list, indexOf
			// returns -1, which is below size - 1 and gives middle. With an empty list, -1 is not
			// below -1, which gives end.
			if (coveredAnnotations.indexOf(focusAnnotation) == 0) {
				positionInCell = "begin";
			} else if (coveredAnnotations.indexOf(focusAnnotation) < (coveredAnnotations.size() - 1)) {
				positionInCell = "middle";
			} else {
				positionInCell = "end";
			}
			result.add(new Feature(FEATURE_POSITION_IN_CELL, positionInCell));
			// The value is many for two or more covered annotations and single otherwise,
			// including for an empty list.
			String cellSize =  (coveredAnnotations.size() > 1) ? "many" : "single";
			result.add(new Feature(FEATURE_CELL_SIZE, cellSize));

		}

		return result;
	}
}
