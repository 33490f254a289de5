/*
 * Emits NBTD=1 for a numeric cell whose value is strictly greater than the number in the cell
 * directly below it in the same column. A missing or non-numeric lower cell, or an equal or larger
 * lower value, gives no feature, because the negative feature is null.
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

@FeatureName(CellNumberBiggerThanDownCellFE.FEATURE_NAME)
public class CellNumberBiggerThanDownCellFE<T extends Element> extends
		BaseCellNumberCompareToColumnNeighborCellsNumberValueFE<T> {
	
	public static final String FEATURE_NAME = "NBTD";
	
	private static final Feature EXTRACTED_POSITIVE_FEATURE = new Feature(FEATURE_NAME + "=1", 1.0);

	@Override
	protected boolean checkComparisonCondition(Cell cell, List<Cell> columnCells) {
		// Example: a cell at row 2 holding 120 is compared with the row-3 cell; 80 there gives
		// true, while 120 or 150 there gives false.
		int cellRowNum = cell.getRowIndex()+1;

		OptionalDouble oNum =  getNumberInRow(cellRowNum, columnCells);

		if(oNum.isPresent()){
			return compareValues(Utilities.convertToNum(cell.getText().trim()), oNum.getAsDouble());
		}

		return false;
	}

	protected boolean compareValues(double firstValue, double secondValue){
		if(firstValue > secondValue){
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

	private static OptionalDouble getNumberInRow(int rowNum, List<Cell> columnCells){
		// Takes the first cell with the given row index, so any later cell with the same row index
		// is ignored.
		Optional<Cell> oCell = columnCells.stream()
				.filter(c -> rowNum == c.getRowIndex())
				.findFirst();

		if(oCell.isPresent() && Utilities.isNumber(oCell.get().getText().trim())){
			return OptionalDouble.of(Utilities.convertToNum(oCell.get().getText().trim()));
		}

		return OptionalDouble.empty();
	}
}
