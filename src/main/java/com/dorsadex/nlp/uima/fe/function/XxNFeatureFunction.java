/*
 * Plugs Utilities::getXxNPattern into PatternFeatureFunction, adding XxN-suffixed features for
 * string values it maps to non-empty text.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.nlp.uima.annotator.util.Utilities;

import java.util.function.Function;

public class XxNFeatureFunction extends PatternFeatureFunction {
    @Override
    protected Function<String, String> getPatternFunction() {
        return Utilities::getXxNPattern;
    }

    @Override
    protected String getName() {
        return "XxN";
    }
}
