/*
 * Walks chunks and focus elements together in one forward pass. A running start index means
 * elements already counted for one chunk are not scanned again for the next.
 */
package com.dorsadex.nlp.uima.annotator.util;

import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.uima.annotator.ie.sequence.Outcome;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores chunks: a chunk's score is the average outcome score of the focus elements lying fully
 * inside it, optionally squashed by the logistic function. Focus elements, outcomes and chunks are
 * in document order, one outcome per focus element at the same index.
 */
public class ChunkScoreCalculator<C extends Chunk, F extends Element> {

    private final List<C> chunks;
    private final List<F> focusElements;
    private final List<Outcome> outcomes;
    private final boolean normalizeScore;

    public ChunkScoreCalculator(List<C> chunks, List<F> focusElements, List<Outcome> outcomes, boolean normalizeScore) {
        this.chunks = chunks;
        this.focusElements = focusElements;
        this.outcomes = outcomes;
        this.normalizeScore = normalizeScore;
    }

    /**
     * Sets the score of every chunk and returns the chunks.
     */
    public List<C> calculateChunksScore() {
        // startIndex grows only by the elements counted inside chunks. Example: e0 lies outside,
        // e1 and e2 lie in chunk A, e3 lies in chunk B. A scans from 0, counts 2, and startIndex
        // becomes 2. B scans e2 (before B, so skipped) and counts e3.
        int startIndex = 0;
        for (C chunk : chunks) {
            List<Double> scoresInTheChunk = collectScoresInChunk(chunk, startIndex);
            chunk.setScore(averageScore(scoresInTheChunk));
            // the next chunk starts scanning after the elements counted for this one
            startIndex += scoresInTheChunk.size();
        }
        return chunks;
    }

    private List<Double> collectScoresInChunk(C chunk, int startIndex) {
        List<Double> scoresInTheChunk = new ArrayList<>();
        for (int i = startIndex; i < focusElements.size(); i++) {
            F element = focusElements.get(i);
            // An element only partly inside the chunk counts for nothing and doesn't stop the
            // scan.
            if (chunk.getBegin() <= element.getBegin() && element.getEnd() <= chunk.getEnd()) {
                scoresInTheChunk.add(outcomes.get(i).getScore());
            } else if (chunk.getEnd() < element.getBegin()) {
                break;
            }
        }
        return scoresInTheChunk;
    }

    private double averageScore(List<Double> scoresInTheChunk) {
        // A chunk with no element fully inside it scores 0.0 before normalization and 0.5 after.
        double score = scoresInTheChunk.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        // Example: an average of 2.0 becomes 1 / (1 + e^-2), about 0.881.
        return normalizeScore ? 1.0 / (1.0 + Math.exp(-score)) : score;
    }
}
