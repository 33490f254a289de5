/*
 * Element implementation for a gold label: keeps the descriptor's span, copies its name, and
 * exposes both through GoldLabel.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

public class AutoMLGoldLabel
        extends AutoMLElement
        implements GoldLabel
{
    private String name;

    public AutoMLGoldLabel(AutoMLDocument document, GoldLabel.Descriptor descriptor)
    {
        super(document, descriptor);
        this.name = descriptor.getName();
    }

    public String getName()
    {
        return this.name;
    }

    public String toString()
    {
        // Prints the name first, then the base element's fields under super.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLGoldLabel.class).add("name", this.name).add("super", super.toString());

        return toStringHelper.toString();
    }
}
