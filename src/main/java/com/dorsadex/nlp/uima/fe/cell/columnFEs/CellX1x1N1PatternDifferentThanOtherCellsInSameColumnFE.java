/*
 * Marks a cell positive when no other cell in its table column shares its text pattern. The order
 * of calls matters. onInit creates the shared set and declares the covering relations the cache
 * needs. onDocumentStart then fills the set with every cell whose pattern repeats within its
 * column, and extract only looks the focus cell up in that set. onDocumentComplete empties the set
 * so that cells from one document do not affect the next.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.nlp.uima.util.PatternsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks if the current cell text pattern differs from those of the other cells in the column
 */
@DependsOn({Table.class, Cell.class})
@FeatureName("CX1x1N1PDTOCISC")
public class CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE<T extends Element> implements FeatureExtractor<T> {
    public static final String FEATURE_NAME = "CX1x1N1PDTOCISC";

    private static Feature POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);
    private static Feature NEGATIVE_FEATURE = new Feature(FEATURE_NAME + "=0", 1);

    // Holds the cells whose pattern occurs more than once in their column for the current
    // document. It is filled per document and cleared afterwards.
    private transient Set<Cell> notUniquePatternInColumnSet;

    @OnInit
    public void onInit(CacheBuilder builder, Class<T> elementClass) {
        notUniquePatternInColumnSet = new HashSet<>();
        // These declarations register cells as covered by tables and elements as covered by cells.
        // The findCovered call and focus-cell lookup below use these relations.
        builder.covered(Cell.class, Table.class);
        builder.covered(elementClass, Cell.class);
    }

    @OnDocumentStart
    public void onDocumentStart(Document document, Class<T> elementClass) {

        document.findAll(Table.class).forEach(table -> {

            // Columns are formed per table, so equal column indexes in different tables are never
            // mixed.
            document.findCovered(Cell.class, table).stream()
                    .collect(Collectors.groupingBy(Cell::getColumnIndex, Collectors.toList()))
                    .values().forEach(cells -> {

                        // Within one column, cells are grouped by the pattern computed from their
                        // text. Every group larger than one contributes all of its members. If two
                        // cells share a pattern and a third has its own, the first two enter the
                        // set and the third does not.
                        Set<Cell> notUnique = cells.stream()
                                .collect(Collectors.groupingBy(cell -> PatternsUtils.getX1x2N3Pattern(cell.getText()), Collectors.toList()))
                                .values().stream()
                                .filter(sameCells -> sameCells.size() > 1 ? true : false)
                                .flatMap(sameCells -> sameCells.stream())
                                .collect(Collectors.toSet());

                        // The set accumulates across all tables of the document until
                        // onDocumentComplete clears it.
                        notUniquePatternInColumnSet.addAll(notUnique);
                    });
        });
    }

    @Override
    public Collection<Feature> extract(Document document, T element) {
        Cell focusedCell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (focusedCell != null) {
            // A cell in the set gets "=0" and any other cell gets "=1". A cell alone in its column
            // therefore always gets "=1".
            return Collections.singletonList(notUniquePatternInColumnSet.contains(focusedCell) ? NEGATIVE_FEATURE : POSITIVE_FEATURE);
        }
        return Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        // Clearing here is what keeps the next document's lookups limited to its own cells.
        notUniquePatternInColumnSet.clear();
    }

}
