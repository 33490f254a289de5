/*
 * Computes, for the table holding the focus annotation, the percentage of its non-empty cells
 * whose trimmed text repeats an earlier cell of the same table. On the UIMA path, onStart
 * precomputes one ratio per table into cellRatioPerTable. Extract only looks that ratio up by the
 * focus table, and onComplete clears the map, so onStart must run for a document before extract.
 * The SDK extract recomputes the ratio on each call and carries it in the feature name rather than
 * in the value.
 */
package com.dorsadex.nlp.uima.fe.cell.tableFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@DependsOn({Cell.class, Table.class})
@FeatureName(RepeatedCellRatioInTableFE.FEATURE_NAME)
public class RepeatedCellRatioInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

	public static final String FEATURE_NAME = "RNECRIT";

	// Maps each table to its ratio. It holds null for a table with no non-empty cells, and extract
	// treats that like an unknown table.
	private Map<TableAnnotation, Integer> cellRatioPerTable = new HashMap<>();

	public RepeatedCellRatioInTableFE() {
		super(FEATURE_NAME);
	}

	@Override
	public void onStart(Document document, Class<FOCUS_T> annotationClass) {
		super.onStart(document, annotationClass);
		final Map<TableAnnotation, Collection<CellAnnotation>> tableWithCells = document.indexCovered(TableAnnotation.class,
				CellAnnotation.class);
		tableWithCells.forEach((key, value) -> {

			int numberOfRepeatedValues = 0;
			int numberOfNotEmptyValues = 0;

			// Comparison is exact and case-sensitive on trimmed text, and empty cells are neither
			// counted nor remembered. The first occurrence of a value is not a repeat: cells A, B,
			// A, empty, A give 2 repeats out of 4 non-empty cells.
			final Set<String> values = new HashSet<>();
			for (final CellAnnotation cell : value) {
				final String cellValue = FeatureExtractorsUtils.getTrimmedTextByIndexes(document.getText(),
						cell.getBegin(), cell.getEnd());
				if (!cellValue.isEmpty()) {
					if (values.contains(cellValue)) {
						numberOfRepeatedValues++;
					} else {
						values.add(cellValue);
					}
					numberOfNotEmptyValues++;
				}
			}

			// Guards the division below; storing null keeps the table in the map but makes extract
			// emit nothing for it.
			if (numberOfNotEmptyValues == 0) {
				cellRatioPerTable.put(key, null);
				return;
			}

			// Integer division floors the percentage: 2 repeats of 4 give 50, and 1 of 3 gives 33.
			final int ratio = numberOfRepeatedValues * 100 / numberOfNotEmptyValues;
			cellRatioPerTable.put(key, ratio);
		});
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation)
			throws FeatureExtractorException {
		TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
		if (table == null) {
			return Collections.emptyList();
		}
		Integer ratio = cellRatioPerTable.get(table);
		if (ratio == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new Feature(getName(), ratio));
	}

	@Override
	public void onComplete() {
		// Drops the per-document ratios so that tables of one document are never looked up while
		// extracting from the next.
		cellRatioPerTable.clear();
		super.onComplete();
	}

	/**
	 * The same ratio for the table of an SDK element.
	 */
	@Override
	public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
		Table table = FeatureExtractorsUtils.getFocusTable(document, element);
		if (table == null) {
			return Collections.emptyList();
		}
		int numberOfRepeatedValues = 0;
		int numberOfNotEmptyValues = 0;
		Set<String> values = new HashSet<>();
		for (Cell cell : document.findCovered(Cell.class, table)) {
			String cellValue = FeatureExtractorsUtils.getTrimmedTextByIndexes(document.getText(), cell.getBegin(), cell.getEnd());
			if (!cellValue.isEmpty()) {
				// add returns false when the value is already in the set, and that case is counted
				// as a repeat.
				numberOfRepeatedValues += values.add(cellValue) ? 0 : 1;
				numberOfNotEmptyValues++;
			}
		}
		// The ratio becomes part of the name with a fixed value of 1, for example RNECRIT=50, so
		// each percentage is a separate feature. No feature is emitted when no cell has text.
		return numberOfNotEmptyValues == 0 ? Collections.emptyList()
				: Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + numberOfRepeatedValues * 100 / numberOfNotEmptyValues, 1));
	}
}
