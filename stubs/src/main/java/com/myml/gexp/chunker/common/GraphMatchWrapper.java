/*
 * Stand-in for com.myml.gexp.chunker.common.GraphMatchWrapper of the graph-regexp chunker library
 * com.myml.gexp, which no registry serves: what a match condition sees of a (partial) match.
 */
package com.myml.gexp.chunker.common;

public class GraphMatchWrapper {

    private final String text;

    public GraphMatchWrapper(String text) {
        this.text = text;
    }

    /** The text from the start of the match's first chunk to the end of its last one. */
    public String getText() {
        return text;
    }
}
