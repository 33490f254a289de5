package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Represents a matched {@link Element  Element} with a type and a name.
 */
@Api
@Experimental
public interface MatchingElement extends Element {

    /**
     * Type of matching element.
     * @return type of matching element.
     */
    String getType();


    /**
     * Name of matching element.
     * @return name of matching element.
     */
    String getName();

    /**
     * The constructor is private, so this is the only way to get a descriptor.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor  extends ElementDescriptor<MatchingElement, Descriptor> {

        /**
         * Type and name stay null until set and are stored as given, without checks.
         */
        private String type;
        private String name;

        private Descriptor() {

        }

        public String getType() {
            return type;
        }

        public Descriptor setType(String type) {
            this.type = type;
            return this;
        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }
    }
}
