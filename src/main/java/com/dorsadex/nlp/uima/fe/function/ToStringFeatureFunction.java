/*
 * Always returns exactly one feature with the name unchanged: strings pass through as the same
 * object, and other values are replaced by their toString, e.g. Integer 5 becomes "5".
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Extracts features with values casted to {@link String}.
 * <ul>
 * <li>For string values the same feature is returned.</li>
 * <li>For others object values the feature is returned with value casted to string (except for null values).</li>
 * </ul>
 * Additionally the feature name remains the same for both types of features.
 */
public class ToStringFeatureFunction implements FeatureFunction {

    @Override
    public List<Feature> apply(Feature feature) {
        Object value = feature.getValue();

        if (value instanceof String) {
            return Collections.singletonList(feature);
        } else {
            // A null value is not converted; the new feature simply carries null as its value.
            return Collections.singletonList(new Feature(feature.getName(), value != null ? value.toString() : null));
        }
    }
}
