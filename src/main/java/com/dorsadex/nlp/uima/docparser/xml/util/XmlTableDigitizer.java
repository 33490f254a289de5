/*
 * Tracks which grid columns are taken in each row, so a cell that spans several rows pushes later
 * cells to the right. Call addCell for each cell in reading order, nextRow at the end of each row,
 * and reset before a new table.
 */
package com.dorsadex.nlp.uima.docparser.xml.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lays the cells of a table out on a grid as they are read, row by row: a cell takes the first
 * column of the current row that no earlier cell spans into, and occupies rowspan rows and
 * colspan columns from there.
 */
public class XmlTableDigitizer {

    private final Map<Integer, Set<Integer>> occupiedColumnsByRow = new HashMap<>();
    private int rowNumber;

    public int getRowNumber() {
        return rowNumber;
    }

    /**
     * Places a cell in the current row and returns its left column.
     */
    public int addCell(int rowspan, int colspan) {
        Set<Integer> occupied = occupiedColumnsByRow.computeIfAbsent(rowNumber, r -> new HashSet<>());
        int left = 0;
        // Scans for the first free column; in a row with no marks this is 0.
        while (occupied.contains(left)) {
            left++;
        }
        // Spans below 1 count as 1. E.g. a cell with rowspan 2 at column 0 also marks column 0 of
        // the next row, so that row's first cell lands at column 1.
        for (int row = rowNumber; row < rowNumber + Math.max(rowspan, 1); row++) {
            Set<Integer> rowColumns = occupiedColumnsByRow.computeIfAbsent(row, r -> new HashSet<>());
            for (int column = left; column < left + Math.max(colspan, 1); column++) {
                rowColumns.add(column);
            }
        }
        return left;
    }

    public void nextRow() {
        // Only the finished row's set is dropped; marks already made in later rows are kept.
        occupiedColumnsByRow.remove(rowNumber);
        rowNumber++;
    }

    public void reset() {
        occupiedColumnsByRow.clear();
        rowNumber = 0;
    }
}
