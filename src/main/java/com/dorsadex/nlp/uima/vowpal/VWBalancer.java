/*
 * Lets the shared balancing logic resample Vowpal-Wabbit lines by parsing each line into a MALLET
 * instance and writing balanced instances back as lines. Outcomes are counted into the given
 * multiset while parsing, and the leading 1:1 token is dropped on the way in and written again on
 * the way out.
 */
package com.dorsadex.nlp.uima.vowpal;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

/**
 * Balancer for Vowpal-Wabbit lines: converts them to MALLET instances and back.
 */
public class VWBalancer extends BaseBalancer {
    public VWBalancer() {
    }

    public VWBalancer(ResampleConfiguration resampleConfiguration) {
        super(resampleConfiguration);
    }

    // label | 1:1 7616:0.15 14925:0.2 30614:0.3
    protected Instance convertStringToInstance(String str, LabelAlphabet outcomeMapping, Multiset<String> outcomes, Alphabet featuresEncoding) {
        // Expects the outcome, a space-pipe-space separator, then space-separated id:value pairs,
        // e.g. pos | 1:1 7616:0.15 gives outcome pos and one feature 7616 with value 0.15.
        String[] parts = str.split(" \\| ");
        String outcome = parts[0].trim();

        String[] featuresString = parts[1].split(" ");

        outcomes.add(outcome);

        // One slot fewer than tokens because the first token is skipped.
        int[] indices = new int[featuresString.length - 1];
        double[] values = new double[featuresString.length - 1];

        //we start from 1 to skip the leading value (e.g. 1:1)
        for (int i = 1; i < featuresString.length; i++) {
            // 87147:0.15 where 87147 is id of feature and 0.15 is value
            String featureToken = featuresString[i];
            String[] nameValuePair = featureToken.split(":");
            indices[i - 1] = Integer.valueOf(nameValuePair[0]);
            values[i - 1] = Double.valueOf(nameValuePair[1]);
        }

        FeatureVector featureVector = new FeatureVector(featuresEncoding, indices, values);
        Label label = outcomeMapping.lookupLabel(outcome);
        return new Instance(featureVector, label, null, null);
    }

    protected String convertInstanceToString(Instance instance) {
        Label originLabel = (Label) instance.getTarget();
        String originLable = (String) originLabel.getEntry();
        FeatureVector featureVector = (FeatureVector) instance.getData();
        StringBuilder builder = new StringBuilder();
        builder.append(originLable);
        builder.append(" | ");

        // the leading 1:1 value is always written before the features
        builder.append("1:1");
        for (int i = 0; i < featureVector.getIndices().length; i++) {
            // Indices of zero or below are left out, so only positive feature ids follow the 1:1
            // token.
            if (featureVector.getIndices()[i] <= 0) {
                continue;
            }
            builder.append(' ').append(featureVector.getIndices()[i]).append(':').append(featureVector.getValues()[i]);
        }
        // Each line ends with a newline, so callers can concatenate the results directly.
        builder.append('\n');
        return builder.toString();
    }
}
