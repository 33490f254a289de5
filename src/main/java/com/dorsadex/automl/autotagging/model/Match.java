/*
 * Immutable value built by FuzzySearch; start and end are indexes into the searched string, and
 * dist is 0 for exact matches.
 */
package com.dorsadex.automl.autotagging.model;

/**
 * An approximate occurrence of a searched text: its span [start, end) in the searched sequence and
 * its edit (Levenshtein) distance from the searched text.
 */
public class Match {

    private final int start;
    private final int end;
    private final int dist;

    public Match(int start, int end, int dist) {
        this.start = start;
        this.end = end;
        this.dist = dist;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getDist() {
        return dist;
    }

    @Override
    public String toString() {
        // Prints e.g. "Match[1, 4, dist=0]".
        return "Match[" + start + ", " + end + ", dist=" + dist + "]";
    }
}
