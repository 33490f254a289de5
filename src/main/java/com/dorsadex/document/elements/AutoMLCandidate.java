/*
 * Concrete candidate element that copies the descriptor's type string into its own field when
 * constructed, then returns it from getType and includes it, with the superclass's text, in
 * toString.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;

public class AutoMLCandidate extends AutoMLElement implements Candidate {

    private String mentionType;

    public AutoMLCandidate(AutoMLDocument container, Candidate.Descriptor descriptor) {
        super(container, descriptor);
        mentionType = descriptor.getType();
    }

    @Override
    public String getType() {
        return mentionType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLCandidate.class)
                .add("mentionType", mentionType)
                .add("super", super.toString())
                .toString();
    }
}
