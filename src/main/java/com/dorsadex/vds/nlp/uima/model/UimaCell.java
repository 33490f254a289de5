/*
 * Adapts a cell annotation to the Cell model, caching its row and column numbers in fields and
 * always reporting the tag name "cell". The constructor reads both indices from the annotation;
 * fromDescriptor applies the inherited descriptor handling first, then takes the indices from the
 * descriptor and writes them, plus the name, straight onto the annotation.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

public class UimaCell extends BaseUimaTag<Cell.Descriptor, CellAnnotation> implements Cell {

	private static final String CELL_TAG_NAME = "cell";

	private int rowIndex;
	private int columnIndex;

	protected UimaCell(UimaDocument doc, CellAnnotation annotation) {
		super(doc, annotation);
		rowIndex = annotation.getRowNumber();
		columnIndex = annotation.getColumnNumber();
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}

	@Override
	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * Returns the constant rather than anything stored on the annotation, so every cell reports
	 * "cell".
	 */
	public String getName() {
		return CELL_TAG_NAME;
	}


	@Override
	protected void fromDescriptor(Cell.Descriptor desc) {
		super.fromDescriptor(desc);
		this.rowIndex = desc.getRowIndex();
		this.columnIndex = desc.getColumnIndex();
		// Writing the indices and name here keeps the annotation consistent with the fields
		// without waiting for a later sync.
		this.annotation.setRowNumber(rowIndex);
		this.annotation.setColumnNumber(columnIndex);
		this.annotation.setName(CELL_TAG_NAME);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(UimaCell.class)
				.add("rowIndex", rowIndex)
				.add("columnIndex", columnIndex)
				.add("attributes", getAttributes())
				.add("super", super.toString())
				.toString();
	}
}
