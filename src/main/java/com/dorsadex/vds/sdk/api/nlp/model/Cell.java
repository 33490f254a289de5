package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Tabular structure - cell.
 */
@Api
@Experimental
public interface Cell extends Element {

    /**
     * @return index of the row to which cell belongs to.
     */
    int getRowIndex();

    /**
     * @return index of the column to which cell belongs to.
     */
    int getColumnIndex();

    /**
     * The constructor is private, so this is the only way to get a Cell descriptor from outside.
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Cell, Descriptor> {

        /**
         * Both indexes default to 0 until set and are stored as given, with no range check.
         */
        private int rowIndex;
        private int columnIndex;

        private Descriptor() {

        }

        public int getRowIndex() {
            return rowIndex;
        }

        public Descriptor setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
            return this;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public Descriptor setColumnIndex(int columnIndex) {
            this.columnIndex = columnIndex;
            return this;
        }
    }
}
