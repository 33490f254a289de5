/*
 * Declares a gold-chunk element and the builder that carries its chunk type and data value into
 * AutoMLGoldChunk's constructor.
 */
package com.dorsadex.document.result;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

/**
 * A gold chunk: the span of a gold field value.
 */
public interface GoldChunk extends Element {

    String getChunkType();

    String getDataValue();

    /**
     * The only way to get a Descriptor, since its constructor is private; e.g.
     * GoldChunk.descriptor().setChunkType(t).setDataValue(v).
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<GoldChunk, Descriptor> {
        private String chunkType;
        private String dataValue;

        private Descriptor() {
        }

        public String getChunkType() {
            return chunkType;
        }

        /**
         * Returns this so setters chain in one expression.
         */
        public Descriptor setChunkType(String chunkType) {
            this.chunkType = chunkType;
            return this;
        }

        public String getDataValue() {
            return dataValue;
        }

        public Descriptor setDataValue(String dataValue) {
            this.dataValue = dataValue;
            return this;
        }
    }
}
