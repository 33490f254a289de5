/*
 * Defines a gold label element that carries only a name, set through a chainable descriptor
 * obtained from descriptor().
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Gold label element.
 */
@Api
@Experimental
public interface GoldLabel extends Element {

    /**
     * @return a name of label
     */
    String getName();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<GoldLabel, Descriptor> {
        private String name;

        /**
         * Private, leaving descriptor() as the single entry point; name stays null until setName
         * is called.
         */
        private Descriptor() {

        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        public String getName() {
            return name;
        }
    }
}
