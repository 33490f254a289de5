/*
 * Table element that adds no fields; the document and descriptor go straight to AutoMLElement.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

public class AutoMLTable
        extends AutoMLElement
        implements Table
{
    public AutoMLTable(AutoMLDocument document, Table.Descriptor descriptor)
    {
        super(document, descriptor);
    }

    /**
     * Prints AutoMLTable{super=...} with the AutoMLElement string inside.
     */
    public String toString()
    {
        return MoreObjects.toStringHelper(AutoMLTable.class).add("super", super.toString()).toString();
    }
}
