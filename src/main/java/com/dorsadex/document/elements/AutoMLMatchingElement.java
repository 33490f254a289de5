/*
 * Wraps a matching-element descriptor as a document element, keeping the type and name read from
 * it at construction.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.MatchingElement;

public class AutoMLMatchingElement
        extends AutoMLElement
        implements MatchingElement
{
    private String type;
    private String name;

    public AutoMLMatchingElement(AutoMLDocument document, MatchingElement.Descriptor descriptor)
    {
        // The document and descriptor go to AutoMLElement first; type and name are then read from
        // the same descriptor once, so later changes to the descriptor do not reach this element.
        super(document, descriptor);
        this.type = descriptor.getType();
        this.name = descriptor.getName();
    }

    public String getType()
    {
        return this.type;
    }

    public String getName()
    {
        return this.name;
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLMatchingElement.class).add("type", this.type).add("name", this.name).add("super", super.toString());

        return toStringHelper.toString();
    }
}
