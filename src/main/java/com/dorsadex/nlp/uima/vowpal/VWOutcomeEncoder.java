/*
 * Assigns integer codes to outcome strings in order of first appearance, starting at a chosen
 * index and advancing by a step, and keeps the reverse mapping for decoding. finalizeOutcomeSet
 * writes the mapping to a lookup file.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VWOutcomeEncoder implements OutcomeEncoder<String, Integer> {

    private static final long serialVersionUID = -4592095619017878663L;

    public static final String LOOKUP_FILE_NAME = "outcome-lookup.txt";

    private final Map<String, Integer> map = new TreeMap<>();
    /**
     * Both maps must stay in step; each new outcome is added to both at once.
     */
    private final Map<Integer, String> reverseMap = new TreeMap<>();

	/**
	 * the step to choose the value for each new class. The default value is 1
	 */
    private final int stepSize;

	/**
	 * The next index to use
	 */
    private int nextIndex;

	public VWOutcomeEncoder() {
        this.nextIndex = 1;
        this.stepSize = 1;
    }

    public VWOutcomeEncoder(int startIndex, int stepSize) {
        this.nextIndex = startIndex;
        this.stepSize = stepSize;
    }

    @Override
    public Integer encode(String outcome) {
        if (outcome == null) {
            return null;
        }
        // With start -1 and step 2, the first new outcome gets -1, the second 1 and a third 3;
        // repeated outcomes keep their first code.
        if (!map.containsKey(outcome)) {
            map.put(outcome, nextIndex);
            reverseMap.put(nextIndex, outcome);
            nextIndex += stepSize;
        }
        return map.get(outcome);
    }

    @Override
    public String decode(Integer index) {
        if (index == null) {
            return null;
        }
        return reverseMap.get(index);
    }

    /**
     * @param modelDirectory the place where to store the encoding file
     * @throws IOException
     */
    public void finalizeOutcomeSet(File modelDirectory) throws IOException {
        File file = new File(modelDirectory, LOOKUP_FILE_NAME);

        PrintWriter writer = new PrintWriter(file);

        // Codes are sorted because map is ordered by outcome text, so lines come out in code order
        // as code then outcome, e.g. 1 pos.
        List<Integer> keys = new ArrayList<>(map.values());
        Collections.sort(keys);
        for (int key : keys) {
            writer.format("%d %s%n", key, reverseMap.get(key));
        }

        writer.close();
    }
}
