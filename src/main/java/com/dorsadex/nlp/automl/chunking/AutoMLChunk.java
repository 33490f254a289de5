/*
 * Chunk implementation built on AutoMLElement: a text span with a chunk type, a score and a data
 * value taken from the descriptor. The score and data value can be changed after creation; the
 * type cannot.
 */
package com.dorsadex.nlp.automl.chunking;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.elements.AutoMLElement;

public class AutoMLChunk
        extends AutoMLElement
        implements Chunk
{
    private String chunkType;
    private double score;
    private String dataValue;

    public AutoMLChunk(AutoMLDocument document, Chunk.Descriptor descriptor)
    {
        super(document, descriptor);
        this.chunkType = descriptor.getChunkType();
        this.score = descriptor.getScore();
        this.dataValue = descriptor.getDataValue();
    }

    public String getChunkType()
    {
        return this.chunkType;
    }

    public double getScore()
    {
        return this.score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public String getDataValue() {
        return this.dataValue;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public AutoMLChunk setDataValue(String value) {
        this.dataValue = value;
        return this;
    }

    /**
     * Uses the runtime class name and lists only the chunk fields, leaving out the id, offsets and
     * text that the base class prints.
     */
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("chunkType", this.chunkType)
                .add("score", this.score)
                .add("dataValue", this.dataValue)
                .toString();
    }
}
