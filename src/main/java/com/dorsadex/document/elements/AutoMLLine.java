/*
 * Element implementation for a line of text: keeps the descriptor's span and line index and
 * exposes the index through Line.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

public class AutoMLLine
        extends AutoMLElement
        implements Line
{
    /**
     * Filled from descriptor.getLineIndex() and returned by getLineIndex; toString labels it
     * lineNumber.
     */
    private int lineNumber;

    public AutoMLLine(AutoMLDocument document, Line.Descriptor descriptor)
    {
        super(document, descriptor);
        this.lineNumber = descriptor.getLineIndex();
    }

    public int getLineIndex()
    {
        return this.lineNumber;
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLLine.class).add("lineNumber", this.lineNumber).add("super", super.toString());

        return toStringHelper.toString();
    }
}
