/*
 * Gives BaseCellNeighborOperation, under the code "CNU", a position test (same column, smaller row
 * index), a non-empty text test over the whole cell text, and an ordering that ranks cells by
 * closeness going upward.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

import java.util.Comparator;

/**
 * The nearest non-empty cells above a cell, in its column.
 */
public class CellNeighborUpNonEmptyOperation extends BaseCellNeighborOperation {

    private CellNeighborUpNonEmptyOperation() {
    }

    CellNeighborUpNonEmptyOperation(int count) {
        super("CNU", count);
    }

    @Override
    protected boolean isSearchedNeighborCell(Cell foundCell, int currentCellRow, int currentCellColumn) {
        return foundCell.getColumnIndex() == currentCellColumn && foundCell.getRowIndex() < currentCellRow;
    }

    @Override
    protected boolean isCellContentFit(Cell foundCell) {
        String foundSentence = foundCell.getText();
        return !TextUtils.isEmptyTextBetweenIndexes(foundSentence, 0, foundSentence.length());
    }

    @Override
    protected Comparator<Cell> getCellsComparator() {
        // Reversed row order puts the cell directly above first. Example: for a cell at row 5 with
        // non-empty cells at rows 1 and 3, the order is 3, then 1.
        return Comparator.comparingInt(Cell::getRowIndex).reversed();
    }
}
