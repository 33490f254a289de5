/*
 * Turns a non-empty string value into "true" or "false", telling whether it is digits followed by
 * one or more comma-and-digits groups; the result goes under the name prefixed with BigNumberFF.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.cleartk.ml.Feature;

/**
 * Replaces the feature value with "true" or "false" depending on whether it is a comma-grouped number, e.g. 1,000.
 */
public class BigNumberFF implements FeatureFunction {
    public static final String FEATURE_NAME = "BigNumberFF";

    @Override
    public List<Feature> apply(Feature feature) {
        //we should modify feature name as well, to distinguish it with origin
        String newName = Feature.createName(FEATURE_NAME, feature.getName());

        Object value = feature.getValue();

        if (value == null) {
            // skip if no value
            return Collections.emptyList();
        }

        if (!(value instanceof String)) {
            // skip if not string
            return Collections.emptyList();
        }
        String newValue = value.toString();

        // Null, non-string and empty values give no feature. At least one comma is required and no
        // decimal point is allowed: "1,000" and "12,34,5" give true, while "1000" and "1,000.5"
        // give false.
        if (newValue == null || newValue.isEmpty())
            return Collections.emptyList();
        else
            newValue = String.valueOf(Pattern.matches("^[0-9]+(,[0-9]+)+$", newValue));
        return Collections.singletonList(new Feature(newName, newValue));
    }
}
