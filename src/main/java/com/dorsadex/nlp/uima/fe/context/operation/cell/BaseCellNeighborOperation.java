/*
 * For each input cell and its context strings, finds the table that covers the cell and picks
 * neighbor cells from that table through three subclass hooks: a position test, a content test and
 * an ordering. Only the first count neighbors in that order are kept. Each kept neighbor is
 * emitted as a key whose strings are the inherited generateNewPrefixes output for the source cell,
 * with the neighbor's row and column appended. The two indexes declared on the class match the
 * findCovering and findCovered lookups between Table and Cell made below.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.fe.context.operation.BaseOperation;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Indexes;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@Indexes(
        {
                @Index(
                        type = IndexType.COVERING,
                        covering = Table.class,
                        covered = Cell.class),
                @Index(
                        type = IndexType.COVERED,
                        covering = Table.class,
                        covered = Cell.class)
        })
public abstract class BaseCellNeighborOperation extends BaseOperation<Cell, Cell> {

    // Upper bound on neighbors kept per source cell, applied through limit in findNeighborCells;
    // the no-argument constructor leaves it at 0, and limit(0) keeps no cells.
    private int count;

    protected BaseCellNeighborOperation() {
    }

    BaseCellNeighborOperation(String prefix, int count) {
        this.count = count;
        // The count becomes part of the name prefix, so prefix "CNFIC" with count 2 gives
        // "CNFIC_2".
        featureNamePrefix = String.join("_", prefix, String.valueOf(count));
    }

    @Override
    public Class<Cell> getOutputType() {
        return Cell.class;
    }

    // Results for all input cells are merged into one multimap, so a cell that neighbors several
    // input cells gathers strings from each of them, and duplicate strings are kept.
    public ListMultimap<Cell, String> apply(Document document, ListMultimap<Cell, String> contexts) {
        ListMultimap<Cell, String> neighborPrefixes = ArrayListMultimap.create();

        // asMap groups every string of one cell into a single entry, so each cell's table and
        // neighbors are looked up once rather than once per string.
        for (Map.Entry<Cell, Collection<String>> cellPrefixes : contexts.asMap().entrySet()) {
            ListMultimap<Cell, String> prefixes = collectNeighborPrefixes(document,
                    cellPrefixes.getKey(), cellPrefixes.getValue());
            neighborPrefixes.putAll(prefixes);
        }

        return neighborPrefixes;
    }

    private ListMultimap<Cell, String> collectNeighborPrefixes(Document document,
                                                               Cell element,
                                                               Collection<String> prefixes) {
        ListMultimap<Cell, String> neighborPrefixes = ArrayListMultimap.create();

        Optional<Table> table = findCoveringTable(element, document);
        // A cell with no covering table produces no entries at all.
        if (!table.isPresent()) {
            return neighborPrefixes;
        }

        List<Cell> neighborCells = findNeighborCells(document, table.get(), element);
        // Derived once per source cell and reused for every neighbor found.
        List<String> newPrefixes = generateNewPrefixes(prefixes);

        for (Cell neighborCell : neighborCells) {
            // A neighbor at row 3, column 1 with a prefix "P" yields "P_3_1".
            String featurePart = String.join("_",
                    String.valueOf(neighborCell.getRowIndex()),
                    String.valueOf(neighborCell.getColumnIndex())
            );
            newPrefixes.forEach(prefix ->
                    neighborPrefixes.put(neighborCell, prefix + "_" + featurePart));
        }

        return neighborPrefixes;
    }

    private List<Cell> findNeighborCells(Document document, Table table, Cell currentCell) {
        int currentCellRow = currentCell.getRowIndex();
        int currentCellColumn = currentCell.getColumnIndex();

        // The set drops repeated cells, but it has no order, which is why the result is sorted
        // before the limit is applied.
        Set<Cell> foundElements = new HashSet<>();

        List<Cell> cellsInTable = document.findCovered(Cell.class, table);
        for (Cell foundCell : cellsInTable) {
            if (isSearchedNeighborCell(foundCell, currentCellRow, currentCellColumn)
                    && isCellContentFit(foundCell)) {
                foundElements.add(foundCell);
            }
        }

        // Sorting must come before limit; otherwise the kept cells would be an arbitrary subset
        // rather than the first count cells in comparator order.
        return foundElements.stream()
                .sorted(getCellsComparator())
                .limit(count)
                .collect(Collectors.toList());
    }

    /**
     * Checks if the searched cell is a neighbor (without considering its content).
     */
    protected abstract boolean isSearchedNeighborCell(Cell foundCell, int currentCellRow, int currentCellColumn);

    /**
     * Checks if the cell content fits the conditions of this operation.
     */
    protected abstract boolean isCellContentFit(Cell foundCell);

    /**
     * Cells will be sorted by given comparator and first N elements will be chosen
     */
    protected abstract Comparator<Cell> getCellsComparator();

    // When findCovering returns several tables, the last one in the list is used; an empty list
    // gives Optional.empty.
    private static Optional<Table> findCoveringTable(Cell element, Document document) {
        List<Table> coveringElements = document.findCovering(Table.class, element);
        ListIterator<Table> iterator = coveringElements.listIterator(coveringElements.size());
        return iterator.hasPrevious() ? Optional.of(iterator.previous()) : Optional.empty();
    }
}
