/*
 * Wraps a label descriptor as a document element, taking its name and BigDecimal score at
 * construction.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.math.BigDecimal;

public class AutoMLLabel
        extends AutoMLElement
        implements Label
{
    private String name;
    private BigDecimal score;
    /**
     * Not read from the descriptor, so it stays null until setEstimatedAccuracy is called;
     * getEstimatedAccuracy and toString show null before that.
     */
    private Double estimatedAccuracy;

    public AutoMLLabel(AutoMLDocument document, Label.Descriptor descriptor)
    {
        super(document, descriptor);
        this.name = descriptor.getName();
        this.score = descriptor.getScore();
    }

    public String getName()
    {
        return this.name;
    }

    public BigDecimal getScore()
    {
        return this.score;
    }

    public Double getEstimatedAccuracy()
    {
        return this.estimatedAccuracy;
    }

    public void setEstimatedAccuracy(Double estimatedAccuracy)
    {
        this.estimatedAccuracy = estimatedAccuracy;
    }

    /**
     * Prints name, score, estimatedAccuracy and the AutoMLElement string, e.g. AutoMLLabel{name=x,
     * score=0.9, estimatedAccuracy=null, super=...}.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLLabel.class).add("name", this.name).add("score", this.score).add("estimatedAccuracy", this.estimatedAccuracy).add("super", super.toString());

        return toStringHelper.toString();
    }
}
