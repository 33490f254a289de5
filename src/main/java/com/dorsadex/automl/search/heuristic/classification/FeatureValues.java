/*
 * Mutable list wrapper: add returns this for chaining, and getValues exposes the backing list
 * itself, so callers can change it.
 */
package com.dorsadex.automl.search.heuristic.classification;

import java.util.ArrayList;
import java.util.List;

/**
 * The values one feature took in the documents of one class, one value per document.
 */
public class FeatureValues {
    private final List<Double> values = new ArrayList<>();

    public FeatureValues add(double value) {
        values.add(value);
        return this;
    }

    public List<Double> getValues() {
        return values;
    }
}
