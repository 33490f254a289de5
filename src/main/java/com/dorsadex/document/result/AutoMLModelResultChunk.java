/*
 * Extracted chunk from a model, built from a ModelResultChunk.Descriptor: chunk type, score, data
 * value and fold name are read once at construction. Only the score can be changed later, through
 * setScore; the others stay as read.
 */
package com.dorsadex.document.result;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;
import com.google.common.base.MoreObjects;

public class AutoMLModelResultChunk extends AutoMLElement implements ModelResultChunk {

    private String chunkType;
    /**
     * Primitive; 0.0 if the descriptor's setScore was never called.
     */
    private double score;
    private String dataValue;
    private String foldName;

    public AutoMLModelResultChunk(AutoMLDocument document, ModelResultChunk.Descriptor descriptor) {
        super(document, descriptor);
        this.chunkType = descriptor.getChunkType();
        this.score = descriptor.getScore();
        this.dataValue = descriptor.getDataValue();
        this.foldName = descriptor.getFoldName();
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
     * Changes this element only; the descriptor keeps the score it was built with.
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
    public String getFoldName() {
        return foldName;
    }

    /**
     * Prints all four chunk fields before the AutoMLElement string.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AutoMLModelResultChunk.class)
                .add("chunkType", chunkType)
                .add("score", score)
                .add("dataValue", dataValue)
                .add("foldName", foldName)
                .add("super", super.toString())
                .toString();
    }
}
