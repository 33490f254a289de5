/*
 * Tests whether a cell's number equals the absolute difference of the numbers in the two rows
 * directly below it. The list parameter is the neighbouring cells supplied to the hook, here named
 * downCells. For each of the two rows, the first cell in that row is read. Both must hold numeric
 * text, or the result is false. Only a positive feature "NumEMODTwo=1" is defined.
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

/**
 * Checks if the number that is in the current cell is the same as the absolute difference between the two numbers that are in the down two cells at the same column
 */
@FeatureName("NumEMODTwo")
public class CellNumberEqualsMinusOfDownTwoCellsFE<T extends Element> extends BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T> {
    public static final String FEATURE_NAME = "NumEMODTwo";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);


    @Override
    protected boolean checkComparisonCondition(Cell focusCell, List<Cell> downCells) {
        OptionalDouble downTwoNumber;
        // The row two below is checked before the row one below. Either missing number
        // short-circuits to false.
        if (!(downTwoNumber = findNumberInRow(focusCell.getRowIndex() + 2, downCells)).isPresent()) {
            return false;
        }
        OptionalDouble downOneNumber;
        if (!(downOneNumber = findNumberInRow(focusCell.getRowIndex() + 1, downCells)).isPresent()) {
            return false;
        }
        // Because of Math.abs, the order of the two rows does not matter. Rows holding 10 then 4
        // give 6, so a focus value of 6 yields true.
        return compareValues(Utilities.convertToNum(focusCell.getText().trim()),
                Math.abs(downTwoNumber.getAsDouble() - downOneNumber.getAsDouble()));
    }

    /**
     * This is exact double equality, so the values must convert to identical doubles to match.
     */
    protected boolean compareValues(double actual, double expected){
        if (actual == expected){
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

    /**
     * Takes the first cell whose row index matches and returns its number if the trimmed text is
     * numeric. Otherwise it returns empty.
     */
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
