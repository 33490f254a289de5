/*
 * Converts between Vowpal Wabbit text lines and MALLET instances so the inherited balancing logic
 * can resample them. Parsing reads the label before the "| " separator and integer feature indices
 * with optional values. Each label is looked up in a LabelAlphabet and counted in a Multiset.
 * Writing emits the label, a bar and each index with its value, in the same format.
 */
package com.dorsadex.nlp.uima.python.vowpal;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.Label;
import cc.mallet.types.LabelAlphabet;

import com.google.common.collect.Multiset;
import com.dorsadex.nlp.uima.api.balancing.ConfiguredBaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

import java.util.regex.Pattern;

public class VowpalWabbitBalancer extends ConfiguredBaseBalancer {

    private static final Pattern outcomeFeaturesSeparatorPattern = Pattern.compile("\\| ");
    private static final Pattern featuresSeparatorPattern = Pattern.compile(" ");
    private static final Pattern featureNameAndValueSeparatorPatter = Pattern.compile(":");

    public VowpalWabbitBalancer(Long randomSeed) {
        super(randomSeed);
    }

    public VowpalWabbitBalancer(ResampleConfiguration resampleConfiguration, Long randomSeed) {
        super(resampleConfiguration, randomSeed);
    }

    protected Instance convertStringToInstance(String s, LabelAlphabet labelDict,
                                               Multiset<String> outcomesCount, Alphabet featureDict) {
        String[] split = outcomeFeaturesSeparatorPattern.split(s);
        // The label part must contain a space, as in "pos | 3:0.5 7". There split gives ["pos ",
        // "3:0.5 7"] and the outcome is "pos"; without a space, indexOf returns -1 and substring
        // throws.
        String outcome = split[0].substring(0, split[0].indexOf(' ')).trim();
        // A line with nothing after the separator yields an instance with no features.
        String[] features = split.length > 1 ? featuresSeparatorPattern.split(split[1]) : new String[0];
        outcomesCount.add(outcome);

        int[] outFeatureNames = new int[features.length];
        double[] outFeatureValues = new double[features.length];
        for (int i = 0; i < features.length; i++) {
            String[] nameValue = featureNameAndValueSeparatorPatter.split(features[i]);
            // Feature names must be integer indices, and a bare name gets value 1.0; the example
            // above gives indices [3, 7] and values [0.5, 1.0].
            outFeatureNames[i] = Integer.parseInt(nameValue[0]);
            outFeatureValues[i] = nameValue.length == 2 ? Double.parseDouble(nameValue[1]) : 1.0;
        }
        FeatureVector fv = new FeatureVector(featureDict, outFeatureNames, outFeatureValues);
        Label target = labelDict.lookupLabel(outcome);

        return new Instance(fv, target, null, null);
    }

    protected String convertInstanceToString(Instance instance) {
        Label target = (Label) instance.getTarget();
        String outcome = (String) target.getEntry();
        FeatureVector features = (FeatureVector) instance.getData();
        StringBuilder sb = new StringBuilder().append(outcome).append(" |");
        for (int i = 0; i < features.getIndices().length; i++) {
            final int index = features.getIndices()[i];
            final double value = features.getValues()[i];
            sb.append(' ');
            // Values within 1e-10 of one are written as the bare index. Values within 1e-10 of
            // zero are dropped, though their preceding space is still appended. So [3, 7] with
            // [0.5, 1.0] becomes "pos | 3:0.5 7".
            if (VowpalUtils.isEqualsToOne(value)) {
                sb.append(index);
            } else if (!VowpalUtils.isEqualsToZero(value)) {
                sb.append(index).append(':').append(value);
            }
        }
        sb.append('\n');
        return sb.toString();
    }
}
