/*
 * Defines a table row element carrying its row index, built through a private-constructor
 * descriptor reached via descriptor().
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Tabular structure - row.
 */
@Api
@Experimental
public interface Row extends Element {

    /**
     * @return index of the row.
     */
    int getRowIndex();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Row, Descriptor> {

        /**
         * Defaults to 0; nothing here rejects negative values.
         */
        private int rowIndex;

        private Descriptor() {

        }

        public int getRowIndex() {
            return rowIndex;
        }

        public Descriptor setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
            return this;
        }
    }
}
