/*
 * Measures how the named-entity-bearing cells in the focus cell's row split between its left and
 * right: it walks both neighbour chains, counts cells overlapping at least one named-entity
 * mention, and emits the ratios L_NERRP and R_NERRP rounded to two decimals. The focus cell itself
 * is not counted, and a row with no such neighbours yields no features.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class PositionInNerSequenceFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	/**
	 * Static, so every instance shares the same covering-annotation cache.
	 */
	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	public PositionInNerSequenceFE() {
		super("NERRP"); // ner row position
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
		JCas jCas = document.getJCas();

		CellAnnotation cell = getFocusCell(jCas, focus);
		if (cell == null) {
			return Collections.emptyList();
		}

		// check left
		int numLeftNersFound = 0;
		CellAnnotation leftCell = cell.getNeighborLeft();
		while (leftCell != null) {
			Set<NamedEntityMention> leftCellNers = getCellNers(jCas, leftCell);

			if (!leftCellNers.isEmpty()) {
				// Counts cells, not mentions: a cell with three entities adds one.
				++numLeftNersFound;
			}

			leftCell = leftCell.getNeighborLeft();
		}

		// check right
		int numRightNersFound = 0;
		CellAnnotation rightCell = cell.getNeighborRight();
		while (rightCell != null) {
			Set<NamedEntityMention> rightCellNers = getCellNers(jCas, rightCell);

			if (!rightCellNers.isEmpty()) {
				++numRightNersFound;
			}

			rightCell = rightCell.getNeighborRight();
		}

		int allNersFound = numLeftNersFound + numRightNersFound;
		// Returning here also keeps the divisions below from dividing by zero.
		if (allNersFound == 0) {
			return Collections.emptyList();
		}

		// Example: one left and two right give 1/3 and 2/3, rounded half-up to 0.33 and 0.67;
		// rounding each ratio separately means the pair need not sum exactly to 1.
		double ratioLeft = BigDecimal.valueOf(numLeftNersFound / (double) allNersFound).setScale(2, RoundingMode.HALF_UP).doubleValue();
		double ratioRight = BigDecimal.valueOf(numRightNersFound / (double) allNersFound).setScale(2, RoundingMode.HALF_UP).doubleValue();

		return Lists.newArrayList(
				new Feature("L_" + getName(), ratioLeft),
				new Feature("R_" + getName(), ratioRight));
	}

	protected CellAnnotation getFocusCell(JCas jCas, FOCUS_T focusAnnotation) {
		// A cell focus is used as is; any other focus takes the first covering cell the cache
		// returns, or null if there is none.
		if (focusAnnotation instanceof CellAnnotation) {
			return (CellAnnotation) focusAnnotation;
		}

		return Iterables.getFirst(cache.getCoveringAnnotations(jCas, CellAnnotation.class, focusAnnotation), null);
	}

	protected Set<NamedEntityMention> getCellNers(JCas jCas, CellAnnotation cell) {
		Set<NamedEntityMention> cellNers = new HashSet<>();

		Collection<NamedEntityMention> coveringNers = cache.getCoveringAnnotations(jCas, NamedEntityMention.class, cell);
		List<NamedEntityMention> coveredNers = JCasUtil.selectCovered(jCas, NamedEntityMention.class, cell);

		// Mentions enclosing the cell and mentions inside it both count; the set merges a mention
		// found both ways, and callers only test it for emptiness.
		cellNers.addAll(coveringNers);
		cellNers.addAll(coveredNers);

		return cellNers;
	}

}
