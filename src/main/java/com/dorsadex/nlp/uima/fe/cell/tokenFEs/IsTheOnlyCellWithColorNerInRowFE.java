/*
 * Emits the feature "1" when the cell holding the focus contains a color entity mention and no
 * other cell in its row does. The cell is the focus itself if it is a CellAnnotation; otherwise it
 * is the first cell the shared cache finds covering the focus, or else the first cell covered by
 * the focus. The row is the first RowAnnotation the cache finds covering the focus, and every cell
 * inside that row is checked with hasColorNer.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsTheOnlyCellWithColorNerInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	public final static String FEATURE_NAME = "IsTheOnlyCellWithColorNerInRow";

	/**
	 * One static cache instance is shared by all instances of this extractor.
	 */
	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	public IsTheOnlyCellWithColorNerInRowFE() {
		super(FEATURE_NAME);
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		// Starts true and is cleared as soon as another cell in the row has a color mention.
		boolean result = true;

		List<Feature> featureCollection = new ArrayList<>();
		CellAnnotation cell;
		if (focus instanceof CellAnnotation) {
			cell = (CellAnnotation) focus;
		} else {
			// First looks for a cell that covers the focus, such as a token inside a cell.
			Collection<CellAnnotation> cells = cache.getCoveringAnnotations(document, CellAnnotation.class,
			                                                                focus);
			if (cells == null || cells.isEmpty()) {
				// Falls back to cells inside the focus, so a focus larger than a cell, such as a
				// row, resolves to its first cell.
				cells = JCasUtil.selectCovered(CellAnnotation.class, focus);
				if (cells == null || cells.isEmpty()) {
					return featureCollection;
				}
			}
			cell = Iterables.getFirst(cells, null);
		}

		// Without a color mention in the focus cell the question is moot, so no feature is
		// emitted.
		if (!hasColorNer(document.getJCas(), cell)) {
			return featureCollection;
		}
		// The row is looked up from the focus, not from the resolved cell.
		Collection<RowAnnotation> rows = cache.getCoveringAnnotations(document, RowAnnotation.class, focus);

		RowAnnotation row = Iterables.getFirst(rows, null);
		if (row == null) {
			return featureCollection;
		}

		// Compares cells by reference, so only the focus cell itself is excluded from the check.
		for (CellAnnotation cellInRow : document.selectCovered(CellAnnotation.class, row)) {
			if ((cellInRow != cell) && hasColorNer(document.getJCas(), cellInRow)) {
                // The loop keeps going after a match, but result never turns true again.
                result = false;
			}
		}

		if (result) {
			featureCollection.add(new Feature(getName(), "1"));
		}
		return featureCollection;
	}


	/**
	 * Counts mentions both covering the cell and covered by it, so a mention spanning several
	 * cells also makes each of them a color cell.
	 */
	private static boolean hasColorNer(JCas view, CellAnnotation cell) {
		boolean result = false;
		List<NamedEntityMention> colorNers = new ArrayList<>(cache
		                                                             .getCoveringAnnotations(view, NamedEntityMention.class,
		                                                                                     cell));
		colorNers.addAll(JCasUtil.selectCovered(NamedEntityMention.class, cell));
		for (NamedEntityMention mention : colorNers) {
			// Only the mention type decides; "Color" or "COLOR" also match because the comparison
			// ignores case.
			if ("color".equalsIgnoreCase(mention.getMentionType())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
