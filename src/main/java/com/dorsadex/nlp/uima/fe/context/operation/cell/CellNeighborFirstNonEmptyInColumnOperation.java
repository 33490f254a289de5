/*
 * Chooses, for a cell, the nearest cells above it in the same column whose text is not empty,
 * ordered from the closest row upward.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

import java.util.Comparator;

public class CellNeighborFirstNonEmptyInColumnOperation extends BaseCellNeighborOperation {

    private CellNeighborFirstNonEmptyInColumnOperation() {
    }

    CellNeighborFirstNonEmptyInColumnOperation(int count) {
        super("CNFIC", count);
    }

    @Override
    protected boolean isSearchedNeighborCell(Cell foundCell, int currentCellRow, int currentCellColumn) {
        // Only cells in the same column with a strictly smaller row index match, so the current
        // cell itself is never picked.
        return foundCell.getColumnIndex() == currentCellColumn && foundCell.getRowIndex() < currentCellRow;
    }

    @Override
    protected boolean isCellContentFit(Cell foundCell) {
        String foundSentence = foundCell.getText();
        // The emptiness test covers the whole text, from index 0 to its length.
        return !TextUtils.isEmptyTextBetweenIndexes(foundSentence, 0, foundSentence.length());
    }

    @Override
    protected Comparator<Cell> getCellsComparator() {
        // Rows are ordered descending so the nearest row comes first; with the current cell at row
        // 5, candidates at rows 1, 3 and 4 sort to 4, 3, 1, and count 2 keeps rows 4 and 3.
        return Comparator.<Cell>comparingInt(Cell::getRowIndex).reversed();
    }
}
