/*
 * Emits the row number of the cell holding the focus annotation as one feature named CellRowNum,
 * or nothing when no cell is found for the focus.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts cell's row number it belongs to.
 */
@Deprecated
public class CellRowNumFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
	public static final String FEATURE_NAME = "CellRowNum";
	
	public CellRowNumFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
		JCas jCas = document.getJCas();
		
		// Finds the focus cell through the shared cache; null ends extraction with an empty list.
		CellAnnotation cell = SingleCoveringAnnotationCache.getFocusCell(jCas, focusAnnotation);
		
		if ( cell == null ) {
			return Collections.emptyList();
		}
		
		int rowNum = cell.getRowNumber();
		
		// The number is turned into a string, so row 3 becomes the categorical value "3" rather
		// than a numeric feature.
		return Collections.singletonList( new Feature( getName(), String.valueOf(rowNum)));
	}
	
}
