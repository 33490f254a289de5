/*
 * Normalises string values for word features: comma-grouped numbers all collapse to one shared
 * token and everything else is lowercased. The pattern check runs before lowercasing, so the
 * shared token keeps its exact spelling.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.cleartk.ml.Feature;

/**
 * Makes following mapping for the feature value (feature name is prefixed with this function's name):
 * 1. Detect pattern "^[0-9]+(,[0-9]+)+$" :
 * 1.1. If match replace feature value with <BigNum>.
 * 2. Otherwise lowercase the string.
 * Non-string and empty values produce no feature.
 */
public class LowerCaseOrBigNumFF implements FeatureFunction {
    public static final String FEATURE_NAME = "LowerCaseOrBigNumFF";

    @Override
    public List<Feature> apply(Feature feature) {
        //we should modify feature name as well, to distinguish it with origin
        String newName = Feature.createName(FEATURE_NAME, feature.getName());

        Object value = feature.getValue();

        if (value == null) {
            //skip if no value
            return Collections.emptyList();
        }

        if (!(value instanceof String)) {
            //skip if not string
            return Collections.emptyList();
        }
        String newValue = value.toString();

        // The regex match alone decides; a decimal such as "1,000.5" fails it and is only
        // lowercased, which leaves it unchanged.
        if (newValue == null || newValue.length() == 0) {
            return Collections.emptyList();
        } else if (Pattern.matches("^[0-9]+(,[0-9]+)+$", newValue)) {
            // 1,000
            // 123456,67
            newValue = "<BigNum>";
        } else {
            // "Total" gives "total"; a plain "1000" has no comma, so it also lands here and stays
            // "1000".
            newValue = newValue.toLowerCase();
        }
        
        return Collections.singletonList(new Feature(newName, newValue));
    }
}
