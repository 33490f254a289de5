/*
 * Defines a line element identified by its index in the document, with a descriptor whose
 * setLineIndex returns itself for chaining.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Layout of the document - line.
 */
@Api
@Experimental
public interface Line extends Element {

    /**
     * @return index of the line in the {@link Document}.
     */
    int getLineIndex();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<Line, Descriptor> {

        /**
         * Defaults to 0 when setLineIndex is never called, which cannot be told apart from an
         * explicit index of 0.
         */
        private int lineIndex;

        private Descriptor() {

        }

        public int getLineIndex() {
            return lineIndex;
        }

        public Descriptor setLineIndex(int lineIndex) {
            this.lineIndex = lineIndex;
            return this;
        }
    }
}
