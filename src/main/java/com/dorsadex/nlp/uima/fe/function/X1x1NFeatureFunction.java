/*
 * Plugs Utilities::getX1x1NPattern into PatternFeatureFunction, adding X1x1N-suffixed features for
 * string values it maps to non-empty text.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.nlp.uima.annotator.util.Utilities;

import java.util.function.Function;

public class X1x1NFeatureFunction extends PatternFeatureFunction {
    @Override
    protected Function<String, String> getPatternFunction() {
        return Utilities::getX1x1NPattern;
    }

    @Override
    protected String getName() {
        return "X1x1N";
    }
}
