/*
 * Element with a chunk type, a score and a data value, plus a descriptor used to create chunks.
 * The descriptor's constructor is private, so instances come only from descriptor(). Its setters
 * return the descriptor itself so they can be chained, as AutoMLExpandableBiesoChunking does with
 * begin, end and type.
 */
package com.dorsadex.nlp.automl.chunking;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

public interface Chunk
        extends Element
{
    public abstract String getChunkType();

    public abstract double getScore();

    public abstract void setScore(double score);

    public abstract String getDataValue();

    public static Descriptor descriptor()
    {
        return new Descriptor();
    }

    /**
     * Until set, the score is 0.0 and the chunk type and data value are null; AutoMLChunk copies
     * all three at construction.
     */
    static class Descriptor extends Element.ElementDescriptor<Chunk, Descriptor> {
        private String chunkType;
        private double score;
        private String dataValue;

        private Descriptor() {}

        public String getChunkType() {
            return this.chunkType;
        }

        public Descriptor setChunkType(String chunkType)
        {
            this.chunkType = chunkType;
            return this;
        }

        public double getScore() {
            return this.score;
        }

        public Descriptor setScore(double score)
        {
            this.score = score;
            return this;
        }

        public String getDataValue() {
            return this.dataValue;
        }

        public Descriptor setDataValue(String dataValue)
        {
            this.dataValue = dataValue;
            return this;
        }
    }
}
