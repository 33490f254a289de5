/*
 * Gives the 1-based position of the focus annotation's table among all tables covered by the
 * document annotation, in the order JCasUtil.selectCovered returns them. A focus with no table, a
 * missing document annotation, or a table not found in that list yields no feature.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

/**
 * Table index in the document
 */
public class TableNumberInDocumentFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public TableNumberInDocumentFE() {
		super("TableNumberInDoc");
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		List<Feature> resultFeatures = new ArrayList<>();
		TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
		if (table == null) {
			return Collections.emptyList();
		}
		DocumentAnnotation documentAnno = document.getDocumentAnnotaion();
		if (documentAnno == null) {
			return Collections.emptyList();
		}
		List<TableAnnotation> covered = JCasUtil.selectCovered(TableAnnotation.class, documentAnno);
		// index is incremented before the comparison, so the first table is numbered 1 and the
		// third is 3. tableIndex stays 0 unless a match also sets found, and only found decides
		// whether a feature is added.
		int index = 0, tableIndex = 0;
		boolean found = false;
		for (TableAnnotation c : covered) {
			index++;
			if (c.equals(table)) {
				tableIndex = index;
				found = true;
				break;
			}
		}
		if (found) {
			resultFeatures.add(new Feature(this.getName(), tableIndex));
		}
		return resultFeatures;
	}

}
