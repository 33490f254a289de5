/*
 * Finds the column header of the focus element's cell by scanning all cells of its table. Among
 * cells in the same column and an earlier row, it drops blank ones and keeps the one with the
 * smallest row index. That cell's trimmed, lower-cased text becomes an indicator feature.
 */
package com.dorsadex.nlp.uima.fe.onlinemodel;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Text of the column header of the focus element's cell: the topmost non-blank cell of the same table column above
 * the cell, as {@code ColumnHeader_<lower cased text>} with value 1. No feature for a cell of the header row itself.
 */
@DependsOn({Table.class, Cell.class})
@FeatureName(ColumnHeaderFE.FEATURE_NAME)
public class ColumnHeaderFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "ColumnHeader";

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        List<Cell> cells = ElementExtractorUtil.findAllFocusElements(document, Cell.class, element);
        if (cells.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first focus cell is used, even when the element spans several cells.
        Cell cell = cells.get(0);
        // Example: a cell at row 3, column 1 has cells above it at row 0 (blank), row 1 ("Amount")
        // and row 2 ("12"). The blank cell is filtered out and min picks row 1, giving
        // ColumnHeader_amount; row 2 loses even though it is nearer.
        Optional<Cell> header = ElementExtractorUtil.findTableCells(document, cell).stream()
                .filter(c -> c.getColumnIndex() == cell.getColumnIndex() && c.getRowIndex() < cell.getRowIndex())
                .filter(c -> !c.getText().trim().isEmpty())
                .min(Comparator.comparingInt(Cell::getRowIndex));
        // An empty Optional, meaning no non-blank cell lies above, turns into an empty list.
        return header
                .map(c -> Collections.singletonList(new Feature(FEATURE_NAME + "_" + c.getText().trim().toLowerCase(), 1D)))
                .orElse(Collections.emptyList());
    }
}
