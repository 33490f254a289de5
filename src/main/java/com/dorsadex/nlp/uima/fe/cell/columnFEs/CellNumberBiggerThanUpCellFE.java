/*
 * Checks whether a cell's number is strictly greater than the number in the cell one row above it.
 * The hook finds the first cell in the list with row index one less than the focus row. It parses
 * that cell's trimmed text and hands both values to compareValues. The subclasses
 * CellNumberEqualsUpCellFE and CellNumberSmallerThanUpCellFE override only that comparison. A
 * negative feature is never produced, because its getter returns null.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

@FeatureName(CellNumberBiggerThanUpCellFE.FEATURE_NAME)
public class CellNumberBiggerThanUpCellFE<T extends Element> extends BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T> {
    public static final String FEATURE_NAME = "NBTU";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);

    @Override
    protected boolean checkComparisonCondition(Cell focusCell, List<Cell> upperCells) {

        // The target row is the one directly above the focus row. For a focus cell in row 5 this
        // is row 4.
        int rowIndex = focusCell.getRowIndex() - 1;

        OptionalDouble upCellValue;

        // If several cells share that row, the first one in the list order is used.
        Optional<Cell> cellOptional = upperCells.stream()
                .filter(cell ->  rowIndex == cell.getRowIndex() ? true : false)
                .findFirst();

        // A missing upper cell and non-numeric upper text both leave the value empty, and the
        // method then returns false.
        if (cellOptional.isPresent()) {
            String text = cellOptional.get().getText().trim();
            if (Utilities.isNumber(text)) {
                upCellValue = OptionalDouble.of(Utilities.convertToNum(text));
            } else {
                upCellValue = OptionalDouble.empty();
            }
        } else {
            upCellValue = OptionalDouble.empty();
        }

        if (upCellValue.isPresent()){
            // The focus text is trimmed and converted without an isNumber check. With 8 above, a
            // focus of 9 is true and 8 is false.
            return compareValues(Utilities.convertToNum(focusCell.getText().trim()), upCellValue.getAsDouble());
        }

        return false;
    }

    protected boolean compareValues(double actual, double expected){
        if (actual > expected){
            return true;
        }
        return false;
    }

    @Override
    protected Feature getPositiveFeatureForCell() {
        return EXTRACTED_POSITIVE_FEATURE;
    }

    @Override
    protected Feature getNegativeFeatureForCell() {
        return null;
    }

    private static OptionalDouble findNumberInRow(int rowIndex, List<Cell> upperCells) {
        Optional<Cell> cell = upperCells.stream()
                .filter(ccell -> rowIndex == ccell.getRowIndex() ? true : false)
                .findFirst();
        if (cell.isPresent()){
            String text = cell.get().getText().trim();
            if (Utilities.isNumber(text)) {
                return OptionalDouble.of(Utilities.convertToNum(text));
            }
        }
        return OptionalDouble.empty();
    }
}
