/*
 * A field element whose name is fixed at construction, while its value and score can be changed
 * afterwards. Its attributes sit in the map taken from the descriptor.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.Map;

public class AutoMLField
        extends AutoMLElement
        implements Field
{
    private String name;
    private String value;
    private BigDecimal score;
    /**
     * Kept as the descriptor returned it, with no copy made here, so addAttribute writes into that
     * same map.
     */
    private Map<String, String> attributes;

    public AutoMLField(AutoMLDocument document, Field.Descriptor descriptor)
    {
        super(document, descriptor);
        this.name = descriptor.getName();
        this.value = descriptor.getValue();
        this.score = descriptor.getScore();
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

    public void setValue(String value)
    {
        this.value = value;
    }

    public BigDecimal getScore()
    {
        return this.score;
    }

    public void setScore(BigDecimal score)
    {
        this.score = score;
    }

    public Map<String, String> getAttributes()
    {
        return this.attributes;
    }

    public AutoMLField addAttribute(String name, String value)
    {
        this.attributes.put(name, value);
        // Returns the field so that attribute additions can be chained.
        return this;
    }

    public String toString()
    {
        // Unlike the other elements, this uses getClass(), so a subclass shows its own name.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(getClass()).add("name", this.name).add("value", this.value).add("score", this.score).add("attributes", this.attributes).add("super", super.toString());

        return toStringHelper.toString();
    }
}
