/*
 * Resamples training data held in liblinear text format, where each line is an outcome followed by
 * index:value pairs. Each line is converted to a Mallet Instance for the inherited balancing, and
 * each outcome is counted on the way in. Resampled Instances are then written back out as lines.
 * The constructors only forward the configuration and an optional seed.
 */
package com.dorsadex.nlp.uima.liblinear;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.ConfiguredBaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

public class LibLinearBalancer extends ConfiguredBaseBalancer {

    public LibLinearBalancer() {
        // The cast selects the super constructor that takes a Long seed, here with no seed.
        super((Long) null);
    }

    public LibLinearBalancer(ResampleConfiguration configuration) {
        super(configuration, null);
    }

    /**
     * A fixed seed makes the resampling repeatable.
     */
    public LibLinearBalancer(ResampleConfiguration configuration, Long seed) {
        super(configuration, seed);
    }

    /**
     * Convert SVM Text format to Mallet Instance
     * Text format example:
     * NER_NORTHWIND 1:1 52891:0.08472614404427678 38382:0.07118117463844819
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Instance convertStringToInstance(String item, LabelAlphabet labelLookup, Multiset<String> classFrequencyCounts,
                                               Alphabet featureLookup) {
        // Traced with "L 1:1 5:0.5": parts has 3 entries and the arrays have length 2. The loop
        // starts at i = 2, so slot 1 gets index 5 and value 0.5, while slot 0 keeps index 0 and
        // value 0.0.
        String[] parts = item.split(" ");
        String outcome = parts[0];
        classFrequencyCounts.add(outcome);
        int[] indexes = new int[parts.length - 1];
        double[] values = new double[parts.length - 1];
        for (int i = 2; i < parts.length; i++) {
            String[] vParts = parts[i].split(":");
            indexes[i - 1] = Integer.valueOf(vParts[0]);
            values[i - 1] = Double.valueOf(vParts[1]);
        }
        FeatureVector fv = new FeatureVector(featureLookup, indexes, values);
        Label label = labelLookup.lookupLabel(outcome);
        return new Instance(fv, label, null, null);
    }

    @Override
    protected String convertInstanceToString(Instance item) {
        Label lb = (Label) item.getTarget();
        String key = (String) lb.getEntry();
        FeatureVector fv = (FeatureVector) item.getData();
        StringBuilder builder = new StringBuilder()
                .append(key)
                .append(" 1:1 ");
        for (int i = 0; i < fv.getIndices().length; i++) {
            if (fv.getIndices()[i] > 0) { // skipping 1:1 index, already added in StringBuilder constructor
                builder.append(fv.getIndices()[i]).append(':').append(fv.getValues()[i]).append(' ');
            }
        }
        // Turns the trailing space into the line break: "L 1:1 5:0.5 " becomes "L 1:1 5:0.5\n".
        // With no positive index, the result is "L 1:1\n".
        builder.setCharAt(builder.length() - 1, '\n');
        return builder.toString();
    }

}
