/*
 * Assigns each distinct outcome string an integer and keeps both directions in one bidirectional
 * map, so decode can look a string back up by its integer. finalizeOutcomeSet writes the table to
 * outcome-lookup.txt in the given directory, ordered by ascending integer, and covers only
 * outcomes encoded before the call.
 */
package com.dorsadex.mlbridge.ml.codec.outcome.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>Maps an outcome string to an integral value.</p>
 *
 */
public class StringToIntegerOutcomeEncoder implements OutcomeEncoder<String, Integer> {

    private static final long serialVersionUID = -4592095619017878663L;

    public static final String LOOKUP_FILE_NAME = "outcome-lookup.txt";

    // <index> <label>
    private static final String WRITER_FORMAT = "%d %s%n";
    // Indices are assigned in order of first appearance, starting at 1.
    private int nextIndex = 1;
    private BiMap<String, Integer> outcomeMap = HashBiMap.create();

    @Override
    public Integer encode(String outcome) {
        if (outcome == null) return null;

        // A repeated outcome returns its existing index; encoding "a", "b", "a" gives 1, 2, 1 and
        // leaves nextIndex at 3.
        return outcomeMap.computeIfAbsent(outcome, x -> nextIndex++);
    }

    @Override
    public String decode(Integer outcome) {
        if (outcome == null) return null;

        // An integer never handed out by encode has no entry and decodes to null.
        return outcomeMap.inverse().get(outcome);
    }

    @Override
    public void finalizeOutcomeSet(File destinationDir) throws IOException {
        PrintWriter writer;
        writer = new PrintWriter(new File(destinationDir, LOOKUP_FILE_NAME));
        outcomeMap.values().stream()
                .sorted()
                .forEach(label -> writer.format(WRITER_FORMAT, label, outcomeMap.inverse().get(label)));
        writer.close();
    }
}
