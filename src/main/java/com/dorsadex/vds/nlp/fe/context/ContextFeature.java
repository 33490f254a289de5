/*
 * Feature whose name carries the context name, and optionally a slot index, in front of a wrapped
 * feature's name. The wrapped feature is kept in a public field, so callers such as Bag can read
 * the name without the prefix.
 */
package com.dorsadex.vds.nlp.fe.context;

import java.util.Locale;

import org.cleartk.ml.Feature;

/**
 * ContextFeature is {@link Feature} enriched with additional information from the {@link Context} processor.
 */
class ContextFeature extends Feature  {
    private static final long serialVersionUID = 1L;

    public Feature feature;

    public ContextFeature(String contextName, Feature feature) {
        this.feature = feature;
        setName(Feature.createName(contextName, this.feature.getName()));
        setValue(this.feature.getValue());
    }

    /**
     * For example, context "FL", index 2 and feature "word" give a name built from "FL", "2" and
     * "word"; the value is taken from the wrapped feature.
     */
    public ContextFeature(String contextName, int index, Feature feature) {
        this.feature = feature;
        setName(Feature.createName(contextName, String.valueOf(index), this.feature.getName()));
        setValue(this.feature.getValue());
    }

    /**
     * Placeholder for an empty slot: the value is "OOB" followed by outOfRangeIndex, for example
     * "OOB1", and the given extractor name stands in for a feature name.
     */
    public ContextFeature(String contextName, int index, int outOfRangeIndex, String featureName) {
        this.feature = new Feature(featureName, String.format(Locale.ROOT, "OOB%d", outOfRangeIndex));
        setName(Feature.createName(contextName, String.valueOf(index), featureName));
        setValue(feature.getValue());
    }
}
