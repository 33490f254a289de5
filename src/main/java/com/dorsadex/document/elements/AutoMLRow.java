/*
 * Wraps a row descriptor as a document element, holding the row index read from the descriptor at
 * construction.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Row;

public class AutoMLRow
        extends AutoMLElement
        implements Row
{
    private int rowIndex;

    public AutoMLRow(AutoMLDocument document, Row.Descriptor descriptor)
    {
        super(document, descriptor);
        this.rowIndex = descriptor.getRowIndex();
    }

    public int getRowIndex()
    {
        return this.rowIndex;
    }

    /**
     * Prints e.g. AutoMLRow{rowIndex=2, super=...}, the index first and then the AutoMLElement
     * string.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLRow.class).add("rowIndex", this.rowIndex).add("super", super.toString());

        return toStringHelper.toString();
    }
}
