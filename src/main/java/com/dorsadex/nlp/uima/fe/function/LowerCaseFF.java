/*
 * Lowercases non-empty string values and re-emits them under the name prefixed with LCFF, so the
 * original and the lowercased features can coexist; null, non-string and empty values give no
 * feature.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Lowercases the feature value.
 */
public class LowerCaseFF implements FeatureFunction {
    public static final String FEATURE_NAME = "LCFF";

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

        // toLowerCase with no locale argument applies the JVM default locale's casing rules, e.g.
        // "ABC" gives "abc".
        if (newValue == null || newValue.isEmpty())
            return Collections.emptyList();
        else
            newValue = newValue.toLowerCase();
        return Collections.singletonList(new Feature(newName, newValue));
    }
}
