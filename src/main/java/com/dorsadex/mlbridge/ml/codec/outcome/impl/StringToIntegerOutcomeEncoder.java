/*
 * Maps outcome strings to integer labels in the order each string is first seen. A two-way map
 * lets labels decode back to strings, and finalizeOutcomeSet writes the table out as a lookup
 * file.
 */
package com.dorsadex.mlbridge.ml.codec.outcome.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import static com.dorsadex.automl.model.constants.ModelConstants.OUTCOME_LOOKUP_FILE_NAME;

public class StringToIntegerOutcomeEncoder implements OutcomeEncoder<String, Integer> {

    private static final long serialVersionUID = -4592095619017878663L;
    private final static String WRITER_FORMAT = "%d %s%n";

    private final BiMap<String, Integer> outcomeMap = HashBiMap.create();
    /**
     * Next label to hand out. It starts at 1, so labels run 1, 2, 3 in order of first encoding.
     */
    private int nextIndex = 1;

    @Override
    public Integer encode(String stringValueOutcome) {
        if (stringValueOutcome == null) {
            return null;
        }

        // A repeated string keeps its existing label; for example, encoding "a", "b", "a" gives 1,
        // 2, 1.
        return outcomeMap.computeIfAbsent(stringValueOutcome, s -> nextIndex++);
    }

    @Override
    public String decode(Integer integerValueEncodedLabel) {
        if (integerValueEncodedLabel == null) {
            return null;
        }
        // A label that was never assigned decodes to null.
        return outcomeMap.inverse().get(integerValueEncodedLabel);
    }

    @Override
    public void finalizeOutcomeSet(File outputDir) throws IOException {
        try (PrintWriter outcomeWriter = new PrintWriter(new File(outputDir, OUTCOME_LOOKUP_FILE_NAME))) {
            // Lines are sorted by ascending label, and each holds the label, a space and the
            // outcome, e.g. "1 yes".
            outcomeMap.values().stream().sorted().forEach(index ->
                    outcomeWriter.format(WRITER_FORMAT, index, outcomeMap.inverse().get(index))
            );
        }
    }


    public BiMap<String, Integer> getOutcomeMap() {
        return outcomeMap;
    }
}
