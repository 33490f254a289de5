/*
 * Replaces string values whose length reaches maxLength with a fixed marker while keeping the
 * feature name, and passes every other feature through as the same object.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;

/**
 * Replaces string feature values not shorter than the maximum length with a long word marker.
 */
public class LongWordFeatureFunction implements FeatureFunction {

    public static final String MARKER_LONG_WORD = "==LongWord==";
    public static final int DEFAULT_MAX_LENGTH = 50;

    private final int maxLength;

    public LongWordFeatureFunction() {
        this(DEFAULT_MAX_LENGTH);
    }

    /**
     * maxLength is used as given, and the threshold is inclusive: with the default 50, a
     * 50-character value becomes the marker and a 49-character one does not.
     */
    public LongWordFeatureFunction(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public List<Feature> apply(Feature feature) {
        Object value = feature.getValue();

        if (value instanceof String) {
            // too long values are replaced by the marker, others are kept as is
            int length = value.toString().length();
            if (length >= maxLength) {
                return Collections.singletonList(new Feature(feature.getName(), MARKER_LONG_WORD));
            }
        }

        return Collections.singletonList(feature);
    }
}
