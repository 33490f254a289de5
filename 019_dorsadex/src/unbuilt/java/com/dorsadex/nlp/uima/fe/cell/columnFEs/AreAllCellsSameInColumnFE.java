/*
 * Marks each annotation in a table column with 1 when the column's cells hold at most one distinct
 * non-empty trimmed text, and with 0 otherwise. onStart builds a map from each cell to the focus
 * annotations it stands for. It then handles every (table, column) pair once, walking the up and
 * down neighbor links from the first cell it meets, and stores the flag by Position in featureMap.
 * extract only reads that map, so onStart must run first for the same document, and onComplete
 * clears the map between documents.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * This FE indicates whether all the non-empty cell values are the same in the current column.
 */
public class AreAllCellsSameInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "AreAllCellsSameInColumn";

    /**
     * Holds the flag, 1 or 0, for each focus position; onStart fills it, extract reads it and
     * onComplete empties it. An annotation with no entry gets no feature.
     */
    private Map<Position, Integer> featureMap;

    public AreAllCellsSameInColumnFE() {
        super(FEATURE_NAME);
        this.featureMap = new TreeMap<>();
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass) {
        super.onStart(doc, focusClass);
        // With a cell focus, each cell maps to a one-element list of itself; otherwise each cell
        // maps to the focus annotations it covers, so a column's focus annotations can be gathered
        // through its cells.
        Map<CellAnnotation, Collection<FOCUS_T>> cellMap = CellAnnotation.class.isAssignableFrom(focusClass)
                ? (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.select(CellAnnotation.class).stream()
                        .collect(Collectors.toMap(cell -> cell, Collections::singletonList))
                : (Map<CellAnnotation, Collection<FOCUS_T>>) (Map) doc.indexCovered(CellAnnotation.class, focusClass);

        // Keys are (table number, column number), and add returns false for a column already
        // handled. Each column is therefore computed once, from whichever of its cells the map
        // yields first.
        Set<Pair<Integer, Integer>> visitedColumns = new HashSet<>();
        for (Map.Entry<CellAnnotation, Collection<FOCUS_T>> mapEntry : cellMap.entrySet()) {
            CellAnnotation cell = mapEntry.getKey();
            // A cell outside any table has no column to compare, so it gets no feature.
            if (cell.getTable() == null) {
                continue;
            }
            // Check whether we visited such column.
            int tableNumber = cell.getTable().getTableNumber();
            int columnNumber = cell.getColumnNumber();
            Pair<Integer, Integer> key = Pair.of(tableNumber, columnNumber);
            if (visitedColumns.add(key)) {
                // We haven't visited this column yet.
                Collection<FOCUS_T> coveredAnnotations = mapEntry.getValue();
                Set<FOCUS_T> currentColumnCells = new HashSet<>();
                Set<String> currentColumnTexts = new HashSet<>();

                collectCells(cell, currentColumnCells, currentColumnTexts, coveredAnnotations);
                // The column stays marked as visited even when it is skipped here, so no other
                // cell of it is tried again and its annotations get no feature.
                if (hasNoNeighbors(cell)) {
                    // No neighboring cells, so the FE value isn't calculated.
                    continue;
                }
                // Collecting the neighboring covered annotations from above.
                CellAnnotation visitedCell;
                // Walking up and then down from the start cell reaches each linked cell of the
                // column once; the start cell itself was collected just before.
                for (visitedCell = cell.getNeighborUp(); visitedCell != null; visitedCell = visitedCell.getNeighborUp()) {
                    coveredAnnotations = cellMap.get(visitedCell);
                    collectCells(visitedCell, currentColumnCells, currentColumnTexts, coveredAnnotations);
                }
                // Collecting the neighboring covered annotations from below.
                for (visitedCell = cell.getNeighborDown(); visitedCell != null; visitedCell = visitedCell.getNeighborDown()) {
                    coveredAnnotations = cellMap.get(visitedCell);
                    collectCells(visitedCell, currentColumnCells, currentColumnTexts, coveredAnnotations);
                }
                // A column whose texts are all empty leaves the set empty and still gets 1.
                // Example: texts "12", " 12 " and "" trim to {"12"}, so every cell gets 1; adding
                // a cell with "13" makes the size 2, and every cell gets 0.
                if (currentColumnTexts.size() > 1) {
                    // There are different cell texts in the current column.
                    for (FOCUS_T columnCell : currentColumnCells) {
                        featureMap.put(Position.of(columnCell), 0);
                    }
                } else {
                    // Only one value in the current column so setting the flag for each cell.
                    for (FOCUS_T columnCell : currentColumnCells) {
                        featureMap.put(Position.of(columnCell), 1);
                    }
                }
            }
        }

    }

    private static boolean hasNoNeighbors(CellAnnotation cell) {
        return cell.getNeighborDown() == null && cell.getNeighborUp() == null;
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        // The lookup uses the Position of the focus annotation, so it must match what onStart
        // stored; an unseen position gives no feature rather than 0.
        Integer value = featureMap.get(Position.of(focusAnnotation));
        if (value == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(new Feature(getName(), String.valueOf(value)));
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    private void collectCells(CellAnnotation cell, Set<FOCUS_T> currentColumnCells,
                                       Set<String> currentColumnTexts, Collection<FOCUS_T> coveredAnnotations) {
        // Covered annotations are added whether or not the cell is empty, so empty cells still
        // receive the column's flag; only the text set leaves them out.
        currentColumnCells.addAll(coveredAnnotations);
        String cellText = getTrimmedText(cell);
        if (StringUtils.isNotEmpty(cellText)) {
            currentColumnTexts.add(cellText);
        }
    }

    private static String getTrimmedText(CellAnnotation cell) {
        return cell.getCoveredText().trim();
    }
}
