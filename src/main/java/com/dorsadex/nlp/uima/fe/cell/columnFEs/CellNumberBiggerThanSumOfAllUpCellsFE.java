/*
 * Tests whether a cell's number is strictly greater than the sum of all numeric cells above it in
 * the given list. Subclasses reuse the summing and replace only compareValues, which is how
 * CellNumberEqualsSumOfAllUpCellsFE turns it into an equality test. The positive and negative
 * features are fixed "NBTSOAUC=1" and "NBTSOAUC=0".
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;

@FeatureName(CellNumberBiggerThanSumOfAllUpCellsFE.FEATURE_NAME)
public class CellNumberBiggerThanSumOfAllUpCellsFE<T extends Element> extends BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T> {
    public static final String FEATURE_NAME = "NBTSOAUC";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);
    private static final Feature EXTRACTED_NEGATIVE_FEATURE = new Feature(FEATURE_NAME + "=0", 1);

    @Override
    protected boolean checkComparisonCondition(Cell focusCell, List<Cell> upperCells) {
        // Only cells with a smaller row index and numeric trimmed text are added. An empty stream
        // sums to 0, so with nothing numeric above, any positive focus value passes.
        double sum = upperCells.stream()
                .filter(cell -> cell.getRowIndex() < focusCell.getRowIndex() ? true : false)
                .map(cell -> cell.getText().trim())
                .filter(Utilities::isNumber)
                .mapToDouble(Utilities::convertToNum)
                .sum();
        // For upper values 3 and 4 the sum is 7. A focus of 8 is true, while a focus of 7 is false
        // under this strict comparison.
        return compareValues(Utilities.convertToNum(focusCell.getText().trim()), sum);
    }

    /**
     * This is the override point for subclasses. It returns true only for a strict greater-than.
     */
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
        return EXTRACTED_NEGATIVE_FEATURE;
    }
}
