/*
 * Groups runs of consecutive tokens that share a label type into inclusive spans, keyed by token
 * index pair in order of appearance.
 */
package com.dorsadex.nlp.uima.util.chunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class IoChunkBuilder implements ChunkBuilder {

    @Override
    public Map<Pair<Integer, Integer>, String> build(List<String> stringLabels) {
        Map<Pair<Integer, Integer>, String> results = new LinkedHashMap<>();
        {

            for (int i = 0; i < stringLabels.size(); i++) {
                String stringLabel = stringLabels.get(i);

                if (stringLabel.equalsIgnoreCase("O")) {
                    continue;
                }

                String prefix = stringLabel.substring(0, 1);
                String label = stringLabel.substring(2);

                // Only I-prefixed labels start a span; labels with other prefixes are skipped.
                // Example: I-A, I-A, O, I-B gives (0,1) → A and (3,3) → B.
                if (prefix.equalsIgnoreCase("I")) {
                    int end = findChunkEnd(stringLabels, label, i);
                    results.put(Pair.of(i, end), label);
                    // move to end
                    i = end;
                }
            }

        }

        return results;
    }

    /**
     * Extends the run while the next label is not O and has the same type after its two-character
     * prefix, whatever that prefix is. It returns the index of the run's last token.
     */
    private static int findChunkEnd(List<String> labels, String label, int i) {
        while ((i + 1 < labels.size()) &&
                !labels.get(i + 1).equalsIgnoreCase("O") &&
                labels.get(i + 1).substring(2).equals(label))
            i++;
        return i;
    }

}
