/*
 * Stand-in for com.myml.gexp.chunker.Chunker of the graph-regexp chunker library com.myml.gexp,
 * which no registry serves: one step that marks chunks on a text.
 */
package com.myml.gexp.chunker;

public interface Chunker {

    void chunk(TextWithChunks text);
}
