/*
 * Gives BaseCellNeighborOperation, under the code "CNFIR", the same position and content tests as
 * the left-neighbor operation: same row, smaller column, non-empty text. Only the ordering
 * differs.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

import java.util.Comparator;

/**
 * The first non-empty cells of a cell's row, left of it, leftmost first.
 */
public class CellNeighborFirstNonEmptyInRowOperation extends BaseCellNeighborOperation {

    private CellNeighborFirstNonEmptyInRowOperation() {
    }

    CellNeighborFirstNonEmptyInRowOperation(int count) {
        super("CNFIR", count);
    }

    @Override
    protected boolean isSearchedNeighborCell(Cell foundCell, int currentCellRow, int currentCellColumn) {
        return foundCell.getRowIndex() == currentCellRow && foundCell.getColumnIndex() < currentCellColumn;
    }

    @Override
    protected boolean isCellContentFit(Cell foundCell) {
        String foundSentence = foundCell.getText();
        return !TextUtils.isEmptyTextBetweenIndexes(foundSentence, 0, foundSentence.length());
    }

    @Override
    protected Comparator<Cell> getCellsComparator() {
        // Ascending column order puts the leftmost cell first. Example: for a cell at column 4
        // with non-empty cells at columns 0 and 2, the order is 0, then 2.
        return Comparator.comparingInt(Cell::getColumnIndex);
    }
}
