/*
 * Scans the cells of the focus cell's table for those above it in the same column and discards
 * blank and numeric ones. It keeps the one with the largest row index, the nearest above, and its
 * trimmed, lower-cased text becomes an indicator feature.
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
import java.util.regex.Pattern;

/**
 * Text of the nearest cell above the focus element's cell, in the same table column, that is neither blank nor a
 * number: {@code NearestTopNonNumberCell_<lower cased text>} with value 1.
 */
@DependsOn({Table.class, Cell.class})
@FeatureName(NearestTopNonNumberCellFE.FEATURE_NAME)
public class NearestTopNonNumberCellFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "NearestTopNonNumberCell";

    /**
     * Digits with the usual grouping, sign, currency and percent characters around them.
     */
    private static final Pattern NUMBER = Pattern.compile("[\\p{Sc}+\\-(]*\\d[\\d.,\\s]*[%)]?");

    // A cell counts as numeric when NUMBER matches its whole trimmed text. So "$1,234.50", "(12)"
    // and "12%" are numbers, while "Q1" is not, because only sign, currency or parenthesis
    // characters may precede the first digit. "1-2" is not a number either, because a hyphen may
    // not follow it.
    @Override
    public Collection<Feature> extract(Document document, Element element) {
        List<Cell> cells = ElementExtractorUtil.findAllFocusElements(document, Cell.class, element);
        if (cells.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first focus cell is considered.
        Cell cell = cells.get(0);
        // Example: a cell at row 3 has cells above it reading "Price" (row 0), "EUR" (row 1) and
        // "10.00" (row 2). Row 2 is numeric and dropped, and max picks row 1, giving
        // NearestTopNonNumberCell_eur.
        Optional<Cell> top = ElementExtractorUtil.findTableCells(document, cell).stream()
                .filter(c -> c.getColumnIndex() == cell.getColumnIndex() && c.getRowIndex() < cell.getRowIndex())
                .filter(c -> !c.getText().trim().isEmpty() && !NUMBER.matcher(c.getText().trim()).matches())
                .max(Comparator.comparingInt(Cell::getRowIndex));
        return top
                .map(c -> Collections.singletonList(new Feature(FEATURE_NAME + "_" + c.getText().trim().toLowerCase(), 1D)))
                .orElse(Collections.emptyList());
    }
}
