/*
 * Emits one numeric feature, TotalColumnsInRow, holding how many cell annotations lie inside the
 * row that contains the focus annotation; a focus with no row yields no features.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extracts the number of cells in the row of the focus annotation.
 */
public class CellTotalColumnsInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>{

	/**
	 * Uses the feature name "TotalColumnsInRow".
	 */
	public CellTotalColumnsInRowFE() {
		super("TotalColumnsInRow");
	}

	@Override
	public Collection<Feature> extract( Document document, FOCUS_T focusAnnotation ) throws FeatureExtractorException {
		JCas jCas = document.getJCas();

		// Looked up through the shared covering-annotation cache; null means no row annotation
		// covers the focus, and extraction then ends with an empty list.
		RowAnnotation row = SingleCoveringAnnotationCache.getFocusRow(jCas, focusAnnotation);

		if ( row == null ) {
			return Collections.emptyList();
		}

		// Counts each cell annotation whose span lies wholly within the row's offsets, so a row of
		// three cells gives 3.
		int columns = JCasUtil.selectCovered(CellAnnotation.class, row).size();

		// The count is boxed as an Integer so the feature carries a number, not a string.
		return Collections.singletonList(new Feature(getName(), Integer.valueOf(columns)) );
	}

}
