/*
 * Rewrites ClearTK features one by one so every value is numeric. The list method keeps order and
 * size.
 */
package com.dorsadex.nlp.uima.feature.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Makes every feature continuous before it is written: numbers are kept, a boolean becomes 1 or 0,
 * and any other value becomes the indicator feature "name_value" with value 1.
 */
public class ContinuousFeatureAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<Feature> adapt(List<Feature> features) {
        List<Feature> adapted = new ArrayList<>(features.size());
        for (Feature feature : features) {
            adapted.add(adapt(feature));
        }
        return adapted;
    }

    public Feature adapt(Feature feature) {
        Object value = feature.getValue();
        if (value instanceof Number) {
            // A numeric feature is returned as the same object, not a copy.
            return feature;
        }
        if (value instanceof Boolean) {
            return new Feature(feature.getName(), (Boolean) value ? 1 : 0);
        }
        // Example: name "color" with value "red" becomes color_red with value 1. With a null name,
        // the value alone, "red", becomes the name.
        String name = feature.getName() == null ? String.valueOf(value) : feature.getName() + "_" + value;
        return new Feature(name, 1);
    }
}
