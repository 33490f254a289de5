/*
 * Reports how many cell annotations lie within the span of the table that holds the focus
 * annotation; a focus with no table yields no feature.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class TotalCellsInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public static final String FEATURE_NAME = "TotalCellsInTable";

	public TotalCellsInTableFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		final TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
		if (table == null) {
			return Collections.emptyList();
		}
		// Every covered cell counts, including cells with empty text. A table with no covered
		// cells still emits a feature, with value 0.
		final List<CellAnnotation> cells = JCasUtil.selectCovered(CellAnnotation.class, table);
		return Collections.singletonList(new Feature(getName(), cells.size()));
	}

}
