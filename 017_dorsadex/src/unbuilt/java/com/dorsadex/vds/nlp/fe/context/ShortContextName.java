/*
 * Holds the short string prefixes that begin context feature names, one constant per context kind,
 * plus a set that gathers all of them for membership checks.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Defines prefix {@code short context names} used in context feature names.
 */
public final class ShortContextName {
    /**
     * Codes are one to five letters, and several are leading parts of others, so a startsWith
     * match is ambiguous: "C" also begins "CI", "CNT" and the cell codes, "NG" begins "NGW", and
     * "CNU" begins "CNUNE".
     */
    public static final String FOCUS = "F";
    public static final String PRECEDING = "PR";
    public static final String FOLLOWING = "FL";
    public static final String NGRAM = "NG";
    public static final String NGRAM_WINDOW = "NGW";
    public static final String SKIPGRAM = "SG";
    public static final String COVERED = "C";
    public static final String COVERING = "CI";
    public static final String COUNT = "CNT";
    public static final String LINE_NEIGHBOR_LEFT = "LNL";
    public static final String LINE_NEIGHBOR_RIGHT = "LNR";
    public static final String CELL_NEIGHBOR_DOWN_NON_EMPTY = "CNDNE";
    public static final String CELL_NEIGHBOR_FIRST_IN_COLUMN = "CNFIC";
    public static final String CELL_NEIGHBOR_FIRST_IN_ROW = "CNDIR";
    public static final String CELL_NEIGHBOR_LEFT_NON_EMPTY = "CNLNE";
    public static final String CELL_NEIGHBOR_RIGHT_NON_EMPTY = "CNRNE";
    public static final String CELL_NEIGHBOR_UP = "CNU";
    public static final String CELL_NEIGHBOR_UP_NON_EMPTY = "CNUNE";

    /**
     * Holds all 18 constants, which are all distinct, so no entry is lost to duplication; Guava's
     * newHashSet returns an ordinary mutable HashSet.
     */
    public static final Set<String> ALL_CONTEXT_FEATURE_NAME_PREFIXES = Sets
            .newHashSet(FOCUS, PRECEDING, FOLLOWING, NGRAM, NGRAM_WINDOW, SKIPGRAM, COVERED, COVERING, COUNT,
                    LINE_NEIGHBOR_LEFT, LINE_NEIGHBOR_RIGHT, CELL_NEIGHBOR_DOWN_NON_EMPTY, CELL_NEIGHBOR_FIRST_IN_COLUMN,
                    CELL_NEIGHBOR_FIRST_IN_ROW, CELL_NEIGHBOR_LEFT_NON_EMPTY, CELL_NEIGHBOR_RIGHT_NON_EMPTY,
                    CELL_NEIGHBOR_UP, CELL_NEIGHBOR_UP_NON_EMPTY);

    /**
     * The private constructor keeps this constants-only class from being instantiated.
     */
    private ShortContextName() {

    }
}
