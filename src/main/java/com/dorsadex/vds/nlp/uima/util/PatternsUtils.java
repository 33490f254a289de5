/*
 * Static pass-throughs to the shape-pattern methods of Utilities: each hands its string on
 * unchanged and returns that method's result.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.nlp.uima.annotator.util.Utilities;

/**
 * Character-shape patterns of a text (digits, lower and upper case letters collapsed to classes),
 * as computed by {@link Utilities}.
 */
public final class PatternsUtils {

    /**
     * Only static methods, so the class is not meant to be instantiated.
     */
    private PatternsUtils() {
    }

    public static String getXxNPattern(String s) {
        return Utilities.getXxNPattern(s);
    }

    public static String getX1x1NPattern(String s) {
        return Utilities.getX1x1NPattern(s);
    }

    public static String getX1x2N3Pattern(String s) {
        return Utilities.getX1x2N3Pattern(s);
    }

    public static String getX1xN3Pattern(String s) {
        return Utilities.getX1xN3Pattern(s);
    }

    public static String getXx2N3Pattern(String s) {
        return Utilities.getXx2N3Pattern(s);
    }
}
