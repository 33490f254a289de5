/*
 * A table cell element whose row and column indices are read once from its descriptor, while
 * AutoMLElement holds the document and span.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;

public class AutoMLCell
        extends AutoMLElement
        implements Cell
{
    private int rowIndex;
    private int columnIndex;

    public AutoMLCell(AutoMLDocument document, Cell.Descriptor descriptor)
    {
        super(document, descriptor);
        this.rowIndex = descriptor.getRowIndex();
        this.columnIndex = descriptor.getColumnIndex();
    }

    public int getRowIndex()
    {
        return this.rowIndex;
    }

    public int getColumnIndex()
    {
        return this.columnIndex;
    }

    public String toString()
    {
        // The indices come first and AutoMLElement's own string is nested under "super".
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLCell.class).add("rowIndex", this.rowIndex).add("columnIndex", this.columnIndex).add("super", super.toString());

        return toStringHelper.toString();
    }
}
