/*
 * Declares a gold-outcome element with a name and value, and the Descriptor builder
 * AutoMLGoldOutcome reads them from.
 */
package com.dorsadex.document.result;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * The gold outcome of one focus element.
 */
public interface GoldOutcome extends Element {

    String getName();

    String getValue();

    /**
     * Factory for the Descriptor, whose constructor is private; setName and setValue return it, so
     * both can be set in one chained expression.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<GoldOutcome, Descriptor> {
        private String name;
        private String value;

        private Descriptor() {
        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public String getValue() {
            return value;
        }

        public Descriptor setValue(String value) {
            this.value = value;
            return this;
        }
    }
}
