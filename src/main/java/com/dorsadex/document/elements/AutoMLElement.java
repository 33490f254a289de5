/*
 * Base implementation of Element: a span of begin and end offsets into an owning document, plus a
 * numeric id taken from that document at construction. Subclasses add their own fields and call
 * one of the two constructors, and their toString nests this one under "super".
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.commons.lang3.StringUtils;

public class AutoMLElement
        implements Element
{
    protected int begin;
    protected int end;
    protected AutoMLDocument document;
    /**
     * Set from document.getElementIndex() in both constructors; equals and hashCode rest on it
     * alone.
     */
    protected int id;

    protected AutoMLElement(AutoMLDocument document, ElementDescriptor descriptor)
    {
        this.begin = descriptor.getBegin();
        this.end = descriptor.getEnd();
        this.document = document;
        this.id = document.getElementIndex();
    }

    protected AutoMLElement(AutoMLDocument document, int begin, int end)
    {
        this.begin = begin;
        this.end = end;
        this.document = document;
        this.id = document.getElementIndex();
    }

    public int getBegin()
    {
        return this.begin;
    }

    public int getEnd()
    {
        return this.end;
    }

    public Document getDocument()
    {
        return this.document;
    }

    public String getText()
    {
        // The offsets are used directly as substring bounds, so they must satisfy 0 <= begin <=
        // end <= text length, or this throws StringIndexOutOfBoundsException.
        return this.document.getText().substring(this.begin, this.end);
    }

    public String getId()
    {
        return String.valueOf(this.id);
    }

    public int hashCode()
    {
        return Objects.hashCode(new Object[]{Integer.valueOf(this.id)});
    }

    /**
     * Two elements are equal when they share the same runtime class and the same id, whatever
     * their offsets; a subclass instance never equals a base instance.
     */
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        AutoMLElement element = (AutoMLElement)o;
        return Objects.equal(this.id, Integer.valueOf(element.id));
    }

    public String toString()
    {
        // Text longer than 100 characters is shortened by StringUtils.abbreviate, which ends it
        // with an ellipsis within that limit.
        int stringsLimit = 100;
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLElement.class).add("id", this.id).add("begin", this.begin).add("end", this.end).add(new StringBuilder().append("text (first ").append(stringsLimit).append(" symbols)").toString(), StringUtils.abbreviate(getText(), stringsLimit));

        return toStringHelper.toString();
    }

    public int getIntId() {
        return this.id;
    }
}
