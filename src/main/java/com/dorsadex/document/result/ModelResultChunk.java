/*
 * Declares a model-extracted chunk, built on Chunk and adding a fold name, together with the
 * Descriptor that AutoMLModelResultChunk reads all four values from.
 */
package com.dorsadex.document.result;

import com.dorsadex.nlp.automl.chunking.Chunk;

/**
 * A chunk the model extracted, with its score, value and the fold of the model.
 */
public interface ModelResultChunk extends Chunk {

    String getFoldName();

    /**
     * Only entry point to a Descriptor, whose constructor is private; setters return it, e.g.
     * descriptor().setChunkType(t).setScore(0.8).setDataValue(v).setFoldName(f).
     */
    static Descriptor descriptor() {
        return new Descriptor();
    }

    class Descriptor extends ElementDescriptor<ModelResultChunk, Descriptor> {
        private String chunkType;
        /**
         * Defaults to 0.0 when setScore is never called, since it is a primitive.
         */
        private double score;
        private String dataValue;
        /**
         * Null until setFoldName; AutoMLModelResultChunk reads it as is.
         */
        private String foldName;

        private Descriptor() {
        }

        public String getChunkType() {
            return chunkType;
        }

        public Descriptor setChunkType(String chunkType) {
            this.chunkType = chunkType;
            return this;
        }

        public double getScore() {
            return score;
        }

        public Descriptor setScore(double score) {
            this.score = score;
            return this;
        }

        public String getDataValue() {
            return dataValue;
        }

        public Descriptor setDataValue(String dataValue) {
            this.dataValue = dataValue;
            return this;
        }

        public String getFoldName() {
            return foldName;
        }

        public Descriptor setFoldName(String foldName) {
            this.foldName = foldName;
            return this;
        }
    }
}
