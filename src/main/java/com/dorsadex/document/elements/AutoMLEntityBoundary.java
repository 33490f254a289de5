/*
 * A boundary element with no state beyond AutoMLElement: it only ties an EntityBoundary descriptor
 * to the document and labels its string form with this class.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;

public class AutoMLEntityBoundary
        extends AutoMLElement
        implements EntityBoundary
{

    public AutoMLEntityBoundary(AutoMLDocument document, EntityBoundary.Descriptor descriptor)
    {
        super(document, descriptor);
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLEntityBoundary.class).add("super", super.toString());

        return toStringHelper.toString();
    }
}
