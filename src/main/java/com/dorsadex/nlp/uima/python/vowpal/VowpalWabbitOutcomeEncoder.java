/*
 * Assigns each distinct string outcome an integer label the first time it is seen, and keeps both
 * directions of the mapping so labels used with VowpalWabbit can be turned back into outcome
 * names. Labels start at nextIndex and advance by stepSize. The multiclass factory therefore gives
 * 1, 2, 3 and the binary factory gives -1, 1. finalizeOutcomeSet writes the mapping as it stands
 * at the call, so outcomes encoded afterwards are missing from the file.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import com.dorsadex.mlbridge.ml.codec.outcome.OutcomeEncoder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For VowpalWabbit start of output class is 1 not 0 as default
 */
public class VowpalWabbitOutcomeEncoder implements OutcomeEncoder<String, Integer> {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final long serialVersionUID = -4592095619017878663L;

    /**
     * Both maps are filled together by encode. Neither map ever loses an entry, so they always
     * stay inverse to each other.
     */
    private final Map<String, Integer> map = new TreeMap<>();
    private final Map<Integer, String> reverseMap = new TreeMap<>();
    private int stepSize;
    private int nextIndex;

    {
        // The instance initializer runs before any constructor body. The no-arg constructor keeps
        // start 1 and step 1, and the two-arg constructor overwrites them.
        nextIndex = 1;
        stepSize = 1;
    }

    public VowpalWabbitOutcomeEncoder(int nextIndex, int stepSize) {
        this.nextIndex = nextIndex;
        this.stepSize = stepSize;
    }

    public VowpalWabbitOutcomeEncoder() {
    }

    public static VowpalWabbitOutcomeEncoder getMultiClassEncoder() {
        logger.debug("VowpalWabbit multiclass encoder");
        return new VowpalWabbitOutcomeEncoder(1, 1);
    }

    public static VowpalWabbitOutcomeEncoder getBinaryClassEncoder() {
        logger.debug("VowpalWabbit binary encoder");
        // The first outcome gets -1 and the second gets -1 + 2 = 1. A third outcome would get 3.
        return new VowpalWabbitOutcomeEncoder(-1, 2);
    }

    @Override
    public Integer encode(String outcome) {
        if (outcome == null) {
            return null;
        }
        // A repeated outcome returns its existing label and does not advance nextIndex.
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
        // A label that was never assigned yields null.
        return reverseMap.get(index);
    }

    public void finalizeOutcomeSet(File trainingDirectory) throws IOException {
        File outcomeEncoder = new File(trainingDirectory, "outcome-lookup.txt");

        List<Integer> keys = new ArrayList<>(map.values());
        // Sorting the labels gives ascending order, so for example -1 is written before 1.
        Collections.sort(keys);
        try (PrintWriter writer = new PrintWriter(outcomeEncoder)) {
            for (int i : keys) {
                // One line is written per distinct outcome. The builder counts these lines to find
                // the number of classes.
                writer.format("%d %s%n", i, reverseMap.get(i));
            }
        }


    }
}
