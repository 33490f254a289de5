/*
 * Scales a feature's value, given the feature's numeric identifier.
 */
package com.dorsadex.mlbridge.ml.codec.features;

public interface NormalizedFeaturesEncoder
{
    double normalizeValue(long featureId, double value);
}
