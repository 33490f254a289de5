/*
 * Wraps a named-entity descriptor as a document element with its entity type and a double score.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

public class AutoMLNamedEntity
        extends AutoMLElement
        implements NamedEntity
{
    private String type;
    /**
     * Primitive, so getScore and toString always give a number, never null.
     */
    private double score;

    public AutoMLNamedEntity(AutoMLDocument document, NamedEntity.Descriptor descriptor)
    {
        super(document, descriptor);
        this.type = descriptor.getType();
        // Read once here; a later score change on the descriptor does not reach this element.
        this.score = descriptor.getScore();
    }

    public String getType()
    {
        return this.type;
    }

    public double getScore()
    {
        return this.score;
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLNamedEntity.class).add("type", this.type).add("score", this.score).add("super", super.toString());

        return toStringHelper.toString();
    }
}
