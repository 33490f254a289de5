/*
 * Static factory over the cell neighbor operations. Each method wraps count in a new operation for
 * one direction and returns it typed as BaseCellNeighborOperation, so callers depend only on the
 * base type. The concrete classes shown have private no-argument constructors and package-private
 * count constructors.
 */
package com.dorsadex.nlp.uima.fe.context.operation.cell;

/**
 * Factory of the context operations that go from a table cell to its non-empty neighbor cells.
 */
public final class CellOperations {

    /**
     * Not instantiable; only the static methods are used.
     */
    private CellOperations() {
    }

    public static BaseCellNeighborOperation neighborLeftNonEmpty(int count) {
        return new CellNeighborLeftNonEmptyOperation(count);
    }

    public static BaseCellNeighborOperation neighborUpNonEmpty(int count) {
        return new CellNeighborUpNonEmptyOperation(count);
    }

    public static BaseCellNeighborOperation neighborDownNonEmpty(int count) {
        return new CellNeighborDownNonEmptyOperation(count);
    }

    public static BaseCellNeighborOperation neighborFirstNonEmptyInRow(int count) {
        return new CellNeighborFirstNonEmptyInRowOperation(count);
    }

    public static BaseCellNeighborOperation neighborFirstNonEmptyInColumn(int count) {
        return new CellNeighborFirstNonEmptyInColumnOperation(count);
    }
}
