/*
 * Helpers for feature extraction over a Document: locating the cell, table or row that an element
 * belongs to, and stepping between cells by row and column index. They also cut text to an index
 * range without leading and trailing characters at or below a space, and build underscore-joined
 * feature names.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;

public class FeatureExtractorsUtils {

    private static final String FEATURE_NAME_PART_SEPARATOR = "_";

    /**
     * Preference order is the candidate itself if it is a cell, then the first cell covering it,
     * then the first cell it covers, and null when there are none.
     */
    public static Cell getFocusCell(Document document, Element candidate) {
        Cell cell;

        if (candidate instanceof Cell) {
            cell = (Cell) candidate;
        }
        else {
            Collection<Cell> coveringCells = document.findCovering(Cell.class, candidate);

            if (coveringCells == null || coveringCells.isEmpty()) {
                Collection<Cell> coveredCells = document.findCovered(Cell.class, candidate);
                if (coveredCells == null || coveredCells.isEmpty()) {
                    return null;
                }
                else {
                    cell = Iterables.getFirst(coveredCells, null);
                }
            }
            else {
                cell = Iterables.getFirst(coveringCells, null);
            }
        }

        return cell;
    }

    /**
     * Same order of preference as getFocusCell, for tables.
     */
    public static Table getFocusTable(Document document, Element candidate) {
        if (candidate instanceof Table) {
            return (Table) candidate;
        }
        Table table = Iterables.getFirst(document.findCovering(Table.class, candidate), null);
        return table != null ? table : Iterables.getFirst(document.findCovered(Table.class, candidate), null);
    }

    /**
     * Same order of preference as getFocusCell, for rows.
     */
    public static Row getFocusRow(Document document, Element candidate) {
        if (candidate instanceof Row) {
            return (Row) candidate;
        }
        Row row = Iterables.getFirst(document.findCovering(Row.class, candidate), null);
        return row != null ? row : Iterables.getFirst(document.findCovered(Row.class, candidate), null);
    }

    /**
     * The cell among the given ones that lies the given number of rows and columns away from the
     * cell (rowOffset 1 is the cell below, columnOffset -1 the cell on the left), or null.
     */
    public static Cell getNeighbor(Collection<Cell> cells, Cell cell, int rowOffset, int columnOffset) {
        // Linear scan that returns the first match in the collection's iteration order; the cell
        // itself is matched when both offsets are zero.
        for (Cell other : cells) {
            if (other.getRowIndex() == cell.getRowIndex() + rowOffset
                    && other.getColumnIndex() == cell.getColumnIndex() + columnOffset) {
                return other;
            }
        }
        return null;
    }

    /**
     * The cell reached by walking right from the cell among the given ones while a next column
     * exists.
     */
    public static Cell getLastCellInRow(Collection<Cell> cells, Cell cell) {
        Cell lastCell = cell;
        // Each step rescans the whole collection, and the walk stops at the first missing column
        // index. Example: with cells in columns 0, 1 and 3 of a row, starting at column 0 returns
        // the column 1 cell.
        for (Cell next = getNeighbor(cells, cell, 0, 1); next != null; next = getNeighbor(cells, next, 0, 1)) {
            lastCell = next;
        }
        return lastCell;
    }

    /**
     * Returns the first index at or after begin holding a non-empty character, or -1 when there is
     * none. Example: "  ab" with begin 0 gives 2.
     */
    public static int getIndexOfFollowingNonEmptyChar(String text, int begin) {
        int index = begin;
        while (index < text.length() && isEmptyChar(text.charAt(index))) {
            index++;
        }

        if (index == text.length()) {
            index = -1;
        }

        return index;
    }

    public static int getIndexOfPreviousNonEmptyChar(String text, int end) {
        // The search starts just before the exclusive end. Example: "ab  " with end 4 gives 1.
        int index = end - 1;
        while (index > 0 && isEmptyChar(text.charAt(index))) {
            index--;
        }

        // Index 0 is checked apart from the loop, so -1 is returned only when every character from
        // 0 to end-1 is empty.
        if (index == 0 && isEmptyChar(text.charAt(index))) {
            index = -1;
        }

        return index;
    }

    /**
     * Anything up to U+0020 counts as empty, including tabs, newlines and other control
     * characters.
     */
    private static boolean isEmptyChar(char ch) {
        return ch <= ' ';
    }

    /**
     * Example: " ab c  " with begin 0 and end 7 gives start 1 and finish 4, so the result is "ab
     * c". An all-blank range returns "".
     */
    public static String getTrimmedTextByIndexes(String text, int begin, int end) {

        int start = getIndexOfFollowingNonEmptyChar(text, begin);
        if (start < 0) {
            return "";
        }

        int finish = getIndexOfPreviousNonEmptyChar(text, end);
        if (finish < start) {
            return "";
        }

        return text.substring(start, finish + 1);
    }

    /**
     * Example: parts "cell" and "left" give "cell_left".
     */
    public static String createFeatureName(String... parts) {
        return String.join(FEATURE_NAME_PART_SEPARATOR, parts);
    }

}
