/*
 * Defines the entity boundary element, whose descriptor carries only the begin and end offsets
 * inherited from ElementDescriptor.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Named entity boundaries - beginning and end.
 */
@Api
@Experimental
public interface EntityBoundary extends Element {

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor  extends ElementDescriptor<EntityBoundary, Descriptor> {
        /**
         * Private, so descriptor() is the only way to get one.
         */
        private Descriptor() {

        }
    }
}
