/*
 * Expands an Integer value n into n indicator features valued "1" and numbered 1 to n.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Makes all given features numerated starting 1.
 */
public class AppendIndexFeatureFunction implements FeatureFunction {
    public static final String DEFAULT_NAME = "idx";

    @Override
    public List<Feature> apply(Feature feature) {
        String prefix = Feature.createName(feature.getName(), DEFAULT_NAME);

        Object value = feature.getValue();

        // we keep only integer values
        if (value instanceof Integer) {
            // The number is appended to the prefix with no separator: a value of 3 gives names
            // ending in idx1, idx2 and idx3. Zero or a negative value gives an empty list, as does
            // any non-Integer value.
            int length = (Integer) value;
            List<Feature> features = new ArrayList<>();
            for (int i = 1; i <= length; ++i) {
                features.add(new Feature(prefix + String.valueOf(i), "1"));
            }
            return features;
        }

        return Collections.emptyList();
    }
}
