/*
 * Sentence element with no state of its own: everything it holds comes from AutoMLElement through
 * the descriptor passed to it.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;

public class AutoMLSentence
        extends AutoMLElement
        implements Sentence
{

    public AutoMLSentence(AutoMLDocument document, Sentence.Descriptor descriptor)
    {
        super(document, descriptor);
    }

    /**
     * Output is only AutoMLSentence{super=...}, since the class adds no fields.
     */
    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLSentence.class).add("super", super.toString());

        return toStringHelper.toString();
    }
}
