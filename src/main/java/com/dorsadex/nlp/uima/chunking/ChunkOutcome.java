/*
 * Splits an outcome like "B-PER" into prefix 'B' and label "PER"; "O" gets label "".
 */
package com.dorsadex.nlp.uima.chunking;

public class ChunkOutcome {
    public char prefix;
    public String label;

    public ChunkOutcome(String outcomeString) {
        this.prefix = outcomeString.charAt(0);
        this.label = outcomeString.length() < 2 ? "" : outcomeString.substring(2);
    }
}
