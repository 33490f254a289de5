/*
 * Element interface exposing a type string, with a nested fluent Descriptor used to build it.
 */
package com.dorsadex.document.elements;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

public interface Candidate extends Element {
    static Descriptor descriptor() {
        return new Descriptor();
    }

    String getType();

    /**
     * Must stay nested in Candidate, because the factory finds Candidate, and from it
     * AutoMLCandidate, as this class's enclosing class.
     */
    class Descriptor extends Element.ElementDescriptor<Candidate, Descriptor> {

        private String mentionType;

        private Descriptor() {
        }

        public String getType() {
            return mentionType;
        }

        public Descriptor setType(String mentionType) {
            this.mentionType = mentionType;
            return this;
        }
    }
}
