/*
 * Splits an outcome such as "B-PER" into prefix 'B' and label "PER", skipping the second
 * character; strings shorter than two characters get an empty label.
 */
package com.dorsadex.nlp.automl.chunking;

/**
 * Utility class for storing BIESO outcome
 */
public class ChunkOutcome {

    public char prefix;
    public String label;

    public ChunkOutcome(String fullLabel) {
        this.prefix = fullLabel.charAt(0);
        this.label = fullLabel.length() < 2 ? "" : fullLabel.substring(2);
    }
}
