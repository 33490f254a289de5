/*
 * Holds the short string tags that contexts pass to their base constructor as names. Those names
 * become part of the names of the features the contexts emit; for example, Quotient combines its
 * tag with the extractor name, and Ngrams combines its tag with its wrapped contexts' names.
 */
package com.dorsadex.vds.nlp.fe.context;

/**
 * All the values shown are distinct. Changing one renames the features of every context that uses
 * it, and reusing one makes two contexts' feature names collide.
 */
public class ShortContextName {
    public static final String FOCUS = "F";
    public static final String INTERSECTION = "I";
    public static final String PRECEDING = "PR";
    public static final String PRECEDINGCONCATENATE = "PRCN";
    public static final String FOLLOWING = "FL";
    public static final String FOLLOWINGCONCATENATE = "FLCN";
    public static final String NGRAM = "NG";
    public static final String NGRAMS = "Gs";
    public static final String COVERED = "C";
    public static final String FIRST_COVERED = "FC";
    public static final String LAST_COVERED = "LC";
    public static final String COVERING = "CI";

    public static final String COUNT = "CNT";

    public static final String COVERED_BAG = "CB";
    public static final String QUOTIENT = "Q";

    public static final String LINE_NEIGHBOR_LEFT = "LNL";
    public static final String LINE_NEIGHBOR_RIGHT = "LNR";

    public static final String CELL_NEIGHBOR_DOWN = "CND";
    public static final String CELL_NEIGHBOR_DOWN_NON_EMPTY = "CNDNE";
    public static final String CELL_NEIGHBOR_FIRST_IN_COLUMN = "CNFIC";
    public static final String CELL_NEIGHBOR_FIRST_IN_ROW = "CNDIR";
    public static final String CELL_NEIGHBOR_LAST_IN_COLUMN = "CNLIC";
    public static final String CELL_NEIGHBOR_LAST_IN_ROW = "CNLIR";
    public static final String CELL_NEIGHBOR_LEFT = "CNL";
    public static final String CELL_NEIGHBOR_LEFT_NON_EMPTY = "CNLNE";
    public static final String CELL_NEIGHBOR_RIGHT = "CNR";
    public static final String CELL_NEIGHBOR_RIGHT_NON_EMPTY = "CNRNE";
    public static final String CELL_NEIGHBOR_UP = "CNU";
    public static final String CELL_NEIGHBOR_UP_NON_EMPTY = "CNUNE";
}
