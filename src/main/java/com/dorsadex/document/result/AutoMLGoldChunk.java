/*
 * Builds a gold-chunk element from a GoldChunk.Descriptor: AutoMLElement gets the document and
 * descriptor, and this class keeps the chunk type and data value read from the descriptor, which
 * the GoldChunk getters then return.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLGoldChunk extends AutoMLElement implements GoldChunk {

    private String chunkType;
    private String dataValue;

    public AutoMLGoldChunk(AutoMLDocument document, GoldChunk.Descriptor descriptor) {
        super(document, descriptor);
        this.chunkType = descriptor.getChunkType();
        this.dataValue = descriptor.getDataValue();
    }

    @Override
    public String getChunkType() {
        return chunkType;
    }

    @Override
    public String getDataValue() {
        return dataValue;
    }

    /**
     * Example output: AutoMLGoldChunk{chunkType=x, dataValue=y, super=...}; a null field prints as
     * null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLGoldChunk.class)
                .add("chunkType", chunkType)
                .add("dataValue", dataValue)
                .add("super", super.toString())
                .toString();
    }
}
