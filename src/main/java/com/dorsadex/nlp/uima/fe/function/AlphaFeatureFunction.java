/*
 * Strips every character other than lowercase a to z from string values and emits the result under
 * the name prefixed with Alpha. Uppercase letters and digits are dropped too, so "Ab1c" gives
 * "bc", and a fully stripped value still yields a feature holding an empty string; non-string
 * values give no feature.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Transforms features values to contain only alphabet symbols [a-z]
 */
public class AlphaFeatureFunction implements FeatureFunction {
    public static final String DEFAULT_NAME = "Alpha";

    @Override
    public List<Feature> apply(Feature feature) {
        String newName = Feature.createName(DEFAULT_NAME, feature.getName());

        Object value = feature.getValue();

        // we keep only string values
        if (value instanceof String) {
            String serviceNumber = value.toString().replaceAll("[^a-z]", "");
            return Collections.singletonList(new Feature(newName, serviceNumber));
        }

        return Collections.emptyList();
    }
}
