/*
 * Wraps a gold field descriptor as a document element: the constructor passes the document and
 * descriptor to AutoMLElement, then reads the name, value and attribute map from the same
 * descriptor. The getters return these as stored; the map is the same object the descriptor
 * returned, not a copy.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import java.util.Map;

public class AutoMLGoldField
        extends AutoMLElement
        implements GoldField
{
    private String name;
    private String value;
    private Map<String, String> attributes;

    public AutoMLGoldField(AutoMLDocument document, GoldField.Descriptor descriptor)
    {
        super(document, descriptor);
        this.name = descriptor.getName();
        this.value = descriptor.getValue();
        this.attributes = descriptor.getAttributes();
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public Map<String, String> getAttributes()
    {
        return this.attributes;
    }

    /**
     * Guava renders this as AutoMLGoldField{name=..., value=..., attributes=..., super=...}, with
     * the AutoMLElement string nested under super.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLGoldField.class).add("name", this.name).add("value", this.value).add("attributes", this.attributes).add("super", super.toString());

        return toStringHelper.toString();
    }
}
