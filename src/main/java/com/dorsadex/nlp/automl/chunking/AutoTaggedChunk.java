/*
 * Adds a fluent descriptor for building auto-tagged chunks, which can only be obtained through
 * descriptor() because its constructor is private.
 */
package com.dorsadex.nlp.automl.chunking;

/**
 * A chunk the auto-tagging annotator added for a further occurrence of an already tagged value.
 */
public interface AutoTaggedChunk extends Chunk {

    static Descriptor descriptor() {
        return new Descriptor();
    }

    /**
     * Setters return the descriptor itself, so calls chain, as in
     * descriptor().setChunkType(t).setScore(0.9).
     */
    class Descriptor extends ElementDescriptor<AutoTaggedChunk, Descriptor> {
        private String chunkType;
        /**
         * A primitive field, so the score is 0.0 when setScore is never called, while the text
         * fields stay null.
         */
        private double score;
        private String dataValue;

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
    }
}
