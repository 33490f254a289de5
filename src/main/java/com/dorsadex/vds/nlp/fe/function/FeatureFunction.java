package com.dorsadex.vds.nlp.fe.function;

/**
 * Turns one feature into the features derived from it (apply); the project's feature functions,
 * usable wherever ClearTK takes a feature function.
 */
public interface FeatureFunction extends org.cleartk.ml.feature.function.FeatureFunction {
}
