/*
 * Plugs PatternsUtils::getX1xN3Pattern into PatternFeatureFunction, adding X1xN3-suffixed features
 * for string values it maps to non-empty text.
 */
package com.dorsadex.nlp.uima.fe.function;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import java.util.function.Function;

public class X1xN3FeatureFunction extends PatternFeatureFunction {
    @Override
    protected Function<String, String> getPatternFunction() {
        return PatternsUtils::getX1xN3Pattern;
    }

    @Override
    protected String getName() {
        return "X1xN3";
    }
}
