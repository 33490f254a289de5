/*
 * Element implementation for a tag: keeps the descriptor's span, name and attribute map, and
 * returns them through the Tag interface.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;

import java.util.Map;

public class AutoMLTag
        extends AutoMLElement
        implements Tag
{
    private String name;
    private Map<String, String> attributes;

    public AutoMLTag(AutoMLDocument document, Tag.Descriptor descriptor) {
        super(document, descriptor);
        this.name = descriptor.getName();
        // getAttributes returns this stored reference itself, not a copy, so a caller that changes
        // the map changes the tag's attributes.
        this.attributes = descriptor.getAttributes();
    }

    public String getName()
    {
        return this.name;
    }

    public Map<String, String> getAttributes()
    {
        return this.attributes;
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLTag.class).add("name", this.name).add("attributes", getAttributes()).add("super", super.toString());

        return toStringHelper.toString();
    }
}
