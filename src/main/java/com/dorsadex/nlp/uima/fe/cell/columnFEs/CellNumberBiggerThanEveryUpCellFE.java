/*
 * Flags a numeric cell whose value is strictly greater than every numeric value above it in the
 * cell list it is given. The subclass hook keeps only cells with a smaller row index and takes
 * their maximum. It compares that maximum with the focus cell's own number. Fixed features
 * "NBTEU=1" and "NBTEU=0" are returned by the positive and negative getters.
 */
package com.dorsadex.nlp.uima.fe.cell.columnFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.List;
import java.util.OptionalDouble;

@FeatureName(CellNumberBiggerThanEveryUpCellFE.FEATURE_NAME)
public class CellNumberBiggerThanEveryUpCellFE<T extends Element>  extends BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T>
 {
    public static final String FEATURE_NAME = "NBTEU";
    private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1);
    private static final Feature EXTRACTED_NEGATIVE_FEATURE = new Feature(FEATURE_NAME + "=0", 1);

    @Override
    protected boolean checkComparisonCondition(Cell focusCell, List<Cell> upperCells) {
        // The row filter drops any cell at or below the focus row. Trimmed texts that fail
        // isNumber are skipped, so for upper texts 5, "abc" and 12 the maximum is 12.
        OptionalDouble max = upperCells.stream()
                .filter(cell -> cell.getRowIndex() < focusCell.getRowIndex() ? true : false)
                .map(cell -> cell.getText().trim())
                .filter(Utilities::isNumber)
                .mapToDouble(Utilities::convertToNum)
                .max();
        // With no numeric cell above, the condition holds by default. Otherwise a focus value of
        // 20 against a maximum of 12 gives true, and 12 against 12 gives false because the
        // comparison is strict.
        return max.isPresent() ? compareValues(Utilities.convertToNum(focusCell.getText().trim()), max.getAsDouble()) : true;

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
        return EXTRACTED_NEGATIVE_FEATURE;
    }
}
