/*
 * Defines a table element; its descriptor adds nothing beyond begin and end, so setBegin and
 * setEnd are its only setters.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Tabular structure - table.
 */
@Api
@Experimental
public interface Table extends Element {

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Table, Descriptor> {
        private Descriptor() {

        }
    }
}
