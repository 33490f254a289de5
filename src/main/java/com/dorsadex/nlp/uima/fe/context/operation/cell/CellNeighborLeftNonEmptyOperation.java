/*
 * Gives BaseCellNeighborOperation, under the code "CNL", a position test (same row, smaller column
 * index), a non-empty text test over the whole cell text, and an ordering that ranks cells by
 * closeness to the current cell.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

import java.util.Comparator;

/**
 * The nearest non-empty cells to the left of a cell, in its row.
 */
public class CellNeighborLeftNonEmptyOperation extends BaseCellNeighborOperation {

    private CellNeighborLeftNonEmptyOperation() {
    }

    CellNeighborLeftNonEmptyOperation(int count) {
        super("CNL", count);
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
        // Reversing the column order puts the nearest cell first. Example: for a cell at column 4
        // with non-empty cells at columns 0 and 2, the order is 2, then 0.
        return Comparator.comparingInt(Cell::getColumnIndex).reversed();
    }
}
