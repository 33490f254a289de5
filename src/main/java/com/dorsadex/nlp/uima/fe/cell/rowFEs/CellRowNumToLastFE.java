/*
 * Computes, per document, how many rows each table cell lies above the last row of its table that
 * has nonblank text, and serves that distance as the CellRowNumToLast feature. The init hook
 * registers the cache relations, the document-start hook fills focusToFeatures, extract only reads
 * that map, and the document-complete hook clears it.
 */
package com.dorsadex.nlp.uima.fe.cell.rowFEs;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

@FeatureName(CellRowNumToLastFE.FEATURE_NAME)
public class CellRowNumToLastFE<F extends Element> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "CellRowNumToLast";

    /**
     * Results for the current document, keyed by focus element, each a one-element feature list;
     * shared by the lifecycle hooks.
     */
    private Map<F, List<Feature>> focusToFeatures = new HashMap<>();

    @OnInit
    public void init(CacheBuilder builder, Class<F> focus) {
        // Registers the Table-to-Cell and Cell/focus relations that the findAllCovered calls in
        // the document-start hook rely on.
        builder.covered(Table.class, Cell.class); // for Cells
        builder.bidirectional(Cell.class, focus);
    }

    @OnDocumentStart
    public void onStart(Document document, Class<F> focus) {
        Map<Cell, Integer> cellRowDistances = computeRowDistancesToLast(document);

        if (focus.equals(Cell.class)) {
            // for cells
            cellRowDistances.forEach((cell, rowDistance) -> ((Map) focusToFeatures).put(cell, Collections
            .singletonList(new Feature(CellRowNumToLastFE.FEATURE_NAME, rowDistance.doubleValue()))));
        } else {
            // for all other elements
            storeCoveringFeatures(document, focus, cellRowDistances);
            // Runs after the covering pass so elements that already took a distance from a cell
            // enclosing them keep it; only elements still absent take one from a cell they
            // contain.
            storeCoveredFeatures(document, focus, cellRowDistances);
        }
    }

    @Override
    public Collection<Feature> extract(Document document, F focus) {
        // Elements with no stored distance get an empty list.
        return focusToFeatures.getOrDefault(focus, Collections.emptyList());
    }

    @OnDocumentComplete
    public void onComplete() {
        // Clearing drops this document's elements so they cannot answer lookups for the next
        // document.
        focusToFeatures.clear();
    }

    private Map<Cell, Integer> computeRowDistancesToLast(Document document) {
        Map<Table, Collection<Cell>> covered = document.findAllCovered(Table.class, Cell.class);

        // <cell, row distance>
        Map<Cell, Integer> cellRowDistances = new HashMap<>();

        for (Collection<Cell> cells : covered.values()) {
            // Table null rows are not ignored - their index is still counted

            // get the row of the last nonempty row to calculate the "distance" from it
            OptionalInt oi = maxNonEmptyRowIndex(cells);

            // A table whose cells are all blank or whitespace has no maximum, so none of its cells
            // get a distance.
            if (oi.isPresent()) {
                int lastNonemptyRow = oi.getAsInt();
                for (Cell cell : cells) {
                    // cells below the last nonempty row get a negative distance and are skipped
                    int rowDistance = lastNonemptyRow - cell.getRowIndex();
                    // Example: with the last nonblank text in row 3, a row 1 cell gets 2, a row 3
                    // cell gets 0, and a row 4 cell gets -1 and is dropped.
                    if (rowDistance >= 0) {
                        cellRowDistances.put(cell, rowDistance);
                    }
                }
            }
        }

        return cellRowDistances;
    }

    /**
     * Whitespace-only text counts as empty because of the trim; the result is the highest row
     * index among cells with text.
     */
    private static OptionalInt maxNonEmptyRowIndex(Collection<Cell> cells) {
        return cells.stream()
            .filter(it -> !it.getText().trim().isEmpty())
            .mapToInt(Cell::getRowIndex)
            .max();
    }


    private void storeRowFeatures(Map<Cell, Integer> cellRowDistances) {
        cellRowDistances.forEach((cell, rowDistance) -> ((Map) focusToFeatures).put(cell, Collections
                .singletonList(new Feature(FEATURE_NAME, rowDistance.doubleValue()))));
    }

    private void storeCoveringFeatures(Document document, Class<F> focus, Map<Cell, Integer> cellRowDistances) {
        // Maps each cell to the focus elements lying within it; each such element takes its cell's
        // distance.
        Map<Cell, Collection<F>> coveringMap = document.findAllCovered(Cell.class, focus);
        for (Map.Entry<Cell, Collection<F>> entry : coveringMap.entrySet()) {
            Integer rowDistance = cellRowDistances.get(entry.getKey());
            if (rowDistance != null) {
                double feature = rowDistance.doubleValue();
                entry.getValue().forEach(it ->
                        focusToFeatures.put(it, Collections.singletonList(new Feature(FEATURE_NAME, feature)))
                );
            }
        }
    }

    private void storeCoveredFeatures(Document document, Class<F> focus, Map<Cell, Integer> cellRowDistances) {
        Map<F, Collection<Cell>> coveredMap = document.findAllCovered(focus, Cell.class);
        for (Map.Entry<F, Collection<Cell>> entry : coveredMap.entrySet()) {
            // do not override covering features
            if (!focusToFeatures.containsKey(entry.getKey())) {
                // Takes the first contained cell, in the collection's iteration order, that has a
                // distance; an element spanning several rows gets whichever qualifying cell comes
                // first.
                entry.getValue().stream()
                        .filter(cellRowDistances::containsKey)
                        .findFirst().ifPresent(it ->
                        focusToFeatures.put(entry.getKey(), Collections
                                .singletonList(new Feature(FEATURE_NAME, cellRowDistances.get(it).doubleValue()))));
            }
        }
    }
}
