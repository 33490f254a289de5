/*
 * Defines a generic tag element with a name and string attributes, created through a chainable
 * descriptor. Its attribute map starts empty, unlike the one in Field.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

import java.util.HashMap;
import java.util.Map;

@Api
@Experimental
public interface Tag extends Element {

    String getName();

    Map<String, String> getAttributes();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Tag, Descriptor> {

        private String name;
        private Map<String, String> attributes = new HashMap<>();

        private Descriptor() {

        }

        public String getName() {
            return name;
        }

        public Descriptor setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Returns the live map, so entries added directly skip the null checks.
         */
        public Map<String, String> getAttributes() {
            return attributes;
        }

        /**
         * Throws NullPointerException when either argument is null; calling again with the same
         * name overwrites the previous value.
         */
        public Descriptor setAttribute(String attributeName, String attributeValue) {
            Preconditions.checkNotNull(attributeName, "Attribute's name must not be null.");
            Preconditions.checkNotNull(attributeValue, "Attribute's value must not be null.");

            attributes.put(attributeName, attributeValue);
            return this;
        }
    }
}
