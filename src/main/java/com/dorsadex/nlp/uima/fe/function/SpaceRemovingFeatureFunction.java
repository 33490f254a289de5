/*
 * Trims string values and collapses each whitespace run, tabs and newlines included, to one space,
 * under the name prefixed with SR. For example, two spaces, a, two tabs, b, a space gives "a b". A
 * blank value gives an empty-string feature, and non-strings give none.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Squashes multiple spaces to single one inside features values.
 */
public class SpaceRemovingFeatureFunction implements FeatureFunction {

    public static final String DEFAULT_NAME = "SR";

    @Override
    public List<Feature> apply(Feature feature) {
        String newName = Feature.createName(DEFAULT_NAME, feature.getName());

        Object value = feature.getValue();

        if (value instanceof String) {
            String trimmed = value.toString().trim().replaceAll("\\s+", " ");
            return Collections.singletonList(new Feature(newName, trimmed));
        }

        return Collections.emptyList();
    }
}
