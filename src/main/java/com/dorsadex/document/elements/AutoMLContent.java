/*
 * A whole-text element built from plain offsets rather than from a descriptor.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Content;

/**
 * The whole text of a document; the document seeds one when it is built.
 */
public class AutoMLContent
        extends AutoMLElement
        implements Content
{
    /**
     * The caller passes the span, so it decides which offsets count as the whole text.
     */
    public AutoMLContent(AutoMLDocument document, int begin, int end)
    {
        super(document, begin, end);
    }

    public String toString()
    {
        return MoreObjects.toStringHelper(AutoMLContent.class).add("super", super.toString()).toString();
    }
}
