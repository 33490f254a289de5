/*
 * Document element for an auto-tagged chunk. It copies the chunk type, score and data value from
 * its descriptor, and afterwards only the score can change.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLAutoTaggedChunk extends AutoMLElement implements AutoTaggedChunk {

    private String chunkType;
    /**
     * A score that was never set on the descriptor arrives as 0.0.
     */
    private double score;
    private String dataValue;

    public AutoMLAutoTaggedChunk(AutoMLDocument document, AutoTaggedChunk.Descriptor descriptor) {
        super(document, descriptor);
        this.chunkType = descriptor.getChunkType();
        this.score = descriptor.getScore();
        this.dataValue = descriptor.getDataValue();
    }

    @Override
    public String getChunkType() {
        return chunkType;
    }

    @Override
    public double getScore() {
        return score;
    }

    /**
     * The only setter, so the score can be adjusted after creation while the type and value stay
     * fixed.
     */
    @Override
    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String getDataValue() {
        return dataValue;
    }

    @Override
    public String toString() {
        // Lists the chunk's own fields and then the parent's text under the key super.
        return MoreObjects.toStringHelper(AutoMLAutoTaggedChunk.class)
                .add("chunkType", chunkType)
                .add("score", score)
                .add("dataValue", dataValue)
                .add("super", super.toString())
                .toString();
    }
}
