/*
 * Compares a cell's number with the sum of the single numbers found exactly one and two rows above
 * it. Both neighbours must resolve to numbers, or the condition is false. Only a positive feature
 * exists, and the negative getter returns null. CellNumberEqualsSumOfUpTwoCellsFE inherits the row
 * lookup and swaps in equality.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

@FeatureName("NumberBiggerThanSumOfUpperTwo")
public class CellNumberBiggerThanSumOfUpTwoCellsFE<T extends Element> extends BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T> {
    public static final String FEATURE_NAME = "NumberBiggerThanSumOfUpperTwo";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);


    @Override
    protected boolean checkComparisonCondition(Cell focusCell, List<Cell> upperCells) {
        OptionalDouble upperTwoNumber;
        // The row two above is resolved first, then the row directly above. Either lookup failing
        // ends the check with false before any arithmetic.
        if (!(upperTwoNumber = findNumberInRow(focusCell.getRowIndex() - 2, upperCells)).isPresent()) {
            return false;
        }
        OptionalDouble upperOneNumber;
        if (!(upperOneNumber = findNumberInRow(focusCell.getRowIndex() - 1, upperCells)).isPresent()) {
            return false;
        }
        // With 4 two rows up and 6 one row up, the sum is 10. A focus of 11 passes, and 10 does
        // not.
        return compareValues(Utilities.convertToNum(focusCell.getText().trim()),
                upperOneNumber.getAsDouble() + upperTwoNumber.getAsDouble());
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

    /**
     * Collecting at most two cells from the row is enough to tell one cell from several. A number
     * comes back only when the row holds exactly one cell and its trimmed text is numeric. Two
     * cells in that row give an empty result, and so does a non-numeric text.
     */
    private static OptionalDouble findNumberInRow(int rowIndex, List<Cell> upperCells) {
        List<Cell> rows = upperCells.stream()
                .filter(cell -> rowIndex == cell.getRowIndex() ? true : false)
                .limit(2)
                .collect(Collectors.toList());
        if (rows.size() == 1){
            String text = rows.get(0).getText().trim();
            if (Utilities.isNumber(text)) {
                return OptionalDouble.of(Utilities.convertToNum(text));
            }
        }
        return OptionalDouble.empty();
    }
}
