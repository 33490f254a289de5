/*
 * Shared apply step for pattern-based functions: a subclass supplies a String-to-String function
 * and a name, and each string value is mapped through that function. The subclass name goes after
 * the original name, not before it.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.cleartk.ml.Feature;

public abstract class PatternFeatureFunction implements FeatureFunction {
    @Override
    public List<Feature> apply(Feature feature) {
        Object value = feature.getValue();

        // we keep only string values
        if (value instanceof String) {
            String newName = Feature.createName(feature.getName(), getName());
            String newFeatureValue = getPatternFunction().apply(value.toString());
            // A null or empty result is dropped, so values the function cannot map give no
            // feature, and neither do non-string values.
            if (StringUtils.isNotEmpty(newFeatureValue)) {
                return Collections.singletonList(new Feature(newName, newFeatureValue));
            }
        }

        return Collections.emptyList();
    }

    protected abstract Function<String, String> getPatternFunction();

    protected abstract String getName();
}
