/*
 * Keeps one label per chunk type in tagged output lines. Lines are copied to the output as they
 * are read. An S line, or a B line through its closing E line, forms a chunk whose score is the
 * mean of its line scores. When a chunk is complete, it is compared with the best chunk of its
 * type seen so far, and the losing chunk's lines are overwritten with an O line. No line is
 * removed, so the output has as many lines as the input.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For BEOS-encoded outputs.
 * Keeps only one of the annotations of the same type with highest score and converts other annotations to "O" "other" annotation.
 */
public class KeepBestOutcomesPreprocessor {

    public List<String> process(List<String> lines) {
        List<String> output = new ArrayList<>();
        // Maps annotation type to chunk of the highest score
        Map<String, ChunkInfo> bestChunks = new HashMap<>();
        ChunkInfo currentChunk = null;
        for (String line : lines) {
            output.add(line);
            // Tab, colon and hyphen all split, so field 0 is the prefix, field 1 the type and
            // field 4 the score. A line with fewer than five fields throws
            // ArrayIndexOutOfBoundsException.
            String[] tokens = line.split("[\t:-]");
            // Lines with any other prefix, such as O, pass through unchanged and do not end an
            // open chunk.
            switch (tokens[0]) {
                case "S":
                    Double score = Double.valueOf(tokens[4]);

                    ChunkInfo singleChunk = new ChunkInfo(tokens[1]);
                    singleChunk.addScore(score);
                    // output.size() after the add is the 1-based position of this line.
                    // markChunkAsOutside subtracts one.
                    singleChunk.addIndex(output.size());
                    keepBestChunk(output, bestChunks, singleChunk);
                    break;
                case "B":
                    String chunkType = tokens[1];
                    double chunkScore = Double.parseDouble(tokens[4]);

                    // A new B replaces any chunk still open, so a B run with no E is never
                    // compared and keeps its labels.
                    currentChunk = new ChunkInfo(chunkType);
                    currentChunk.addScore(chunkScore);
                    currentChunk.addIndex(output.size());
                    break;
                case "I":
                    if (currentChunk != null) {
                        currentChunk.addScore(Double.parseDouble(tokens[4]));
                        currentChunk.addIndex(output.size());
                    }
                    break;
                case "E":
                    if (currentChunk != null) {
                        currentChunk.addScore(Double.parseDouble(tokens[4]));
                        currentChunk.addIndex(output.size());

                        keepBestChunk(output, bestChunks, currentChunk);

                        currentChunk = null;
                    }
                    break;
            }
        }

        return output;
    }

    private void keepBestChunk(List<String> output, Map<String, ChunkInfo> bestChunks, ChunkInfo currentChunk) {
        String chunkType = currentChunk.getChunkType();
        ChunkInfo bestChunk = bestChunks.get(chunkType);
        if (bestChunk == null) {
            bestChunks.put(chunkType, currentChunk);
        } else {
            // Ties go to the newer chunk. For example, with a stored best of 0.8 and a new chunk
            // of 0.8 or 0.9, the stored chunk's lines become O.
            if (bestChunk.getScore() > currentChunk.getScore()) {
                // Update current chunk records as "other"
                markChunkAsOutside(output, currentChunk);
            } else {
                // Update the best chunk records as "other"
                markChunkAsOutside(output, bestChunk);
                bestChunks.put(chunkType, currentChunk);
            }
        }
    }

    private static void markChunkAsOutside(List<String> output, ChunkInfo chunk) {
        StringBuilder replacement = new StringBuilder("O\tO:");
        // The O line carries one minus the chunk's mean score, rounded half-up to six places, e.g.
        // a mean of 0.75 gives "O\tO:0.250000".
        double newScore = 1D - chunk.getScore();
        replacement.append(BigDecimal.valueOf(newScore).setScale(6, BigDecimal.ROUND_HALF_UP));
        String replacementStr = replacement.toString();

        for (Integer index : chunk.getIndexes()) {
            output.set(index - 1, replacementStr);
        }
    }

    private static class ChunkInfo {
        private String chunkType;
        private double score;
        private List<Integer> indexes = new ArrayList<>();

        public ChunkInfo(String chunkType) {
            this.chunkType = chunkType;
        }

        public void addIndex(int index) {
            indexes.add(index);
        }

        public void addScore(double score) {
            this.score += score;
        }

        /**
         * Divides the summed scores by the number of lines, e.g. scores 0.9 and 0.7 give 0.8. Each
         * score is added together with an index, so the count is never zero here.
         */
        public Double getScore() {
            return score / indexes.size();
        }

        public String getChunkType() {
            return chunkType;
        }

        public List<Integer> getIndexes() {
            return indexes;
        }
    }
}
