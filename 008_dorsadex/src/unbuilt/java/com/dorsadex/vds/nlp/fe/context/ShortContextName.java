/*
 * Holds short string codes, one per named kind of context, as public constants; the class has no
 * behavior and no other members.
 */
package com.dorsadex.vds.nlp.fe.context;

public class ShortContextName {

  /**
   * Several codes share a leading part, such as F and FL, or C, CI and CNT, so text built by
   * appending to a code cannot be told apart by prefix alone.
   */
  public static final String FOCUS = "F";
  public static final String PRECEDING = "PR";
  public static final String FOLLOWING = "FL";
  public static final String NGRAM = "NG";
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
}
