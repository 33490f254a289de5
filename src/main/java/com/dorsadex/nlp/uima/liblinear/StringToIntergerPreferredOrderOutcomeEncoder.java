package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An outcome encoder to convert outcome names to indices for classification.
 * A preferred order of categories gives the listed categories the lowest possible indexes.
 * Order example notation: [["a", "b"], ["c", "d"]] where elements at the same position in different sublists
 * get the same preferred index
 */
public class StringToIntergerPreferredOrderOutcomeEncoder implements OutcomeEncoder<String, Integer> {

    /**
     * Maps are TreeMaps, so iterating reverseMap follows index order.
     */
    private static final long serialVersionUID = -4592095619017878663L;
    public static final String LOOKUP_FILE_NAME = "outcome-lookup.txt";

    private Map<String, Integer> map = new TreeMap<>();
    private Map<Integer, String> reverseMap = new TreeMap<>();

    private int nextIndex;

    private Map<String, Integer> preferredOrderMap = new HashMap<>();

    /**
     * The order must be a JSON list of string lists, for example [["a","b"],["c","d"]].
     */
    public StringToIntergerPreferredOrderOutcomeEncoder(String order) {
        List<List<String>> parsedOrder = GsonUtils.GSON.fromJson(order, List.class);
        loadPreferredOrder(parsedOrder);
        nextIndex = 1; // indexes start at 1
    }

    /**
     * An outcome's preferred index is its position in its sublist plus 1. If an outcome is listed
     * more than once, the last occurrence wins.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void loadPreferredOrder(List<List<String>> parsedOrder) {
        for (List sublist : parsedOrder) {
            for (int i = 0; i < sublist.size(); i++) {
                ((Map) preferredOrderMap).put(sublist.get(i), i + 1); // indexes start at 1
            }
        }
    }

    @Override
    public Integer encode(String outcome) {
        if (outcome == null) {
            return null;
        }
        // If the preferred index is held, the outcome takes nextIndex instead, so an index once
        // handed out never changes. With order [["a","b"]]: encode "x" gives 1, then "a" gives 2.
        if (!map.containsKey(outcome) && preferredOrderMap.containsKey(outcome)) {
            Integer newIndex = preferredOrderMap.get(outcome);
            if (reverseMap.containsKey(newIndex)){
                newIndex = nextIndex;
            }
            map.put(outcome, newIndex);
            reverseMap.put(newIndex, outcome);
            // Skips indexes already taken, including preferred ones, so nextIndex points at a free
            // slot.
            while (reverseMap.containsKey(nextIndex)) {
                nextIndex++;
            }
        } else if (!map.containsKey(outcome)) {
            map.put(outcome, nextIndex);
            reverseMap.put(nextIndex, outcome);
            while (reverseMap.containsKey(nextIndex)) {
                nextIndex++;
            }
        }
        return map.get(outcome);
    }

    @Override
    public String decode(Integer output) {
        if (output == null) {
            return null;
        }
        return reverseMap.get(output);
    }

    /**
     * Once the outcome set has been completed, this saves a complete list of
     * outcome labels.
     *
     * @param modelDataDir directory to write the lookup file to
     */
    public void finalizeOutcomeSet(File modelDataDir) throws IOException {
        File lookupFile = new File(modelDataDir, LOOKUP_FILE_NAME);
        PrintWriter out = new PrintWriter(lookupFile);
        List<Integer> keys = new ArrayList<>(map.values());
        Collections.sort(keys);
        for (int key : keys) {
            out.format("%d %s%n", key, reverseMap.get(key));
        }
        out.close();
    }
}
