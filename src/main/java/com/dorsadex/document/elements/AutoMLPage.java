/*
 * Wraps a page descriptor as a document element, holding the page index read from the descriptor
 * at construction.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

public class AutoMLPage
        extends AutoMLElement
        implements Page
{
    private int pageIndex;

    public AutoMLPage(AutoMLDocument document, Page.Descriptor descriptor)
    {
        super(document, descriptor);
        this.pageIndex = descriptor.getPageIndex();
    }

    public int getPageIndex()
    {
        return this.pageIndex;
    }

    /**
     * Prints e.g. AutoMLPage{pageIndex=0, super=...}, the index first and then the AutoMLElement
     * string.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLPage.class).add("pageIndex", this.pageIndex).add("super", super.toString());

        return toStringHelper.toString();
    }
}
