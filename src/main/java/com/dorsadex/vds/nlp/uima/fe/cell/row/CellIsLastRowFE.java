package com.dorsadex.vds.nlp.uima.fe.cell.row;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extracts a feature that shows whether the focus cell is in the last non-blank row of its table
 * <p/>
 *
 * 1.0 - is last row 0.0 - not
 */
@DependsOn({Cell.class, Row.class, Table.class})
@Indexes({
		@Index(
				covering = Table.class,
				covered = Cell.class,
				type = IndexType.COVERING
		),
		@Index(
				covering = Table.class,
				covered = Row.class,
				type = IndexType.COVERED
		),
		@Index(
				covering = Cell.class,
				type = IndexType.COVERING
		)
})
@FeatureName(CellIsLastRowFE.FEATURE_NAME)
public class CellIsLastRowFE<F extends Element> implements FeatureExtractor<F> {

	public static final String FEATURE_NAME = "CellIsLastRow";

	@Override
	public Collection<Feature> extract(Document document, F element) {

		// With no focus cell no feature is emitted at all, rather than a 0.0 value.
		Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
		if (cell == null) {
			return Collections.emptyList();
		}

		int rowIdx = cell.getRowIndex();

		// Stays -1 when no table covers the cell, so the feature is then 0.0 for any non-negative
		// row index.
		int lastRowIdx = -1;
		List<Table> tables = document.findCovering(Table.class, cell);
		// Only the first covering table is used if several cover the cell.
		Table table = Iterables.getFirst(tables, null);
		if (table != null) {
			List<Row> rows = document.findCovered(Row.class, table);
			// The last index is the position of the last non-blank row among the table's rows.
			for (int i = 0; i < rows.size(); i++) {
				if (!StringUtils.isBlank(rows.get(i).getText())) {
					lastRowIdx = i;
				}
			}
		}

		// A cell whose row index equals that index scores 1.0, even if blank rows follow
		// it.
		double featureValue = rowIdx == lastRowIdx ? 1.0 : 0.0;

		return Collections.singletonList(new Feature(FEATURE_NAME, featureValue));
	}
}
