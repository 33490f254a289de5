/*
 * Token element with no fields of its own; all its state comes from AutoMLElement via the
 * descriptor.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

public class AutoMLToken
        extends AutoMLElement
        implements Token
{

    public AutoMLToken(AutoMLDocument document, Token.Descriptor descriptor)
    {
        super(document, descriptor);
    }

    /**
     * Output is only AutoMLToken{super=...}, as nothing else is stored here.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLToken.class).add("super", super.toString());

        return toStringHelper.toString();
    }
}
