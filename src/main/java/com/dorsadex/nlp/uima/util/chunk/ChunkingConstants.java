/*
 * Holds the single-letter chunk tags O, B, I, E and S, plus hyphen-suffixed forms of B, I, E and S
 * for building prefixed chunk labels.
 */
package com.dorsadex.nlp.uima.util.chunk;

public class ChunkingConstants {

    public static final String OUTSIDE = "O";
    public static final String BEGIN = "B";
    public static final String INSIDE = "I";
    public static final String END = "E";
    public static final String SINGLE = "S";

    public static final String BEGIN_PREFIX = BEGIN + "-";
    public static final String INSIDE_PREFIX = INSIDE + "-";
    public static final String END_PREFIX = END + "-";
    public static final String SINGLE_PREFIX = SINGLE + "-";
}
