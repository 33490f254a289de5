/*
 * Presents a row annotation as a Row tag whose row index is cached from the annotation's row
 * number. fromDescriptor keeps the field and annotation aligned and stamps the fixed name "row".
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Row;

/**
 * Row tag holding the row index read from the annotation's row number.
 */
public class UimaRow extends BaseUimaTag<Row.Descriptor, RowAnnotation> implements Row {

    private static final String ROW_TAG_NAME = "row";

    private int rowIndex;

    protected UimaRow(UimaDocument document, RowAnnotation annotation) {
        super(document, annotation);
        rowIndex = annotation.getRowNumber();
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public String getName() {
        return ROW_TAG_NAME;
    }

    @Override
    protected void fromDescriptor(Row.Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        rowIndex = descriptor.getRowIndex();
        // The cached field and the annotation get the same value here, so getRowIndex matches what
        // the annotation stores.
        annotation.setRowNumber(rowIndex);
        annotation.setName(ROW_TAG_NAME);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaRow.class)
                .add("rowIndex", rowIndex)
                .add("attributes", getAttributes())
                .add("super", super.toString())
                .toString();
    }

}
