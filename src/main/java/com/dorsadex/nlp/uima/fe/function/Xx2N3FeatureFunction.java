/*
 * Plugs Utilities::getXx2N3Pattern into PatternFeatureFunction, adding Xx2N3-suffixed features for
 * string values it maps to non-empty text.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.nlp.uima.annotator.util.Utilities;

import java.util.function.Function;

public class Xx2N3FeatureFunction extends PatternFeatureFunction {
    @Override
    protected Function<String, String> getPatternFunction() {
        return Utilities::getXx2N3Pattern;
    }

    @Override
    protected String getName() {
        return "Xx2N3";
    }
}
