/*
 * Stand-in for com.myml.gexp.chunker.Chunk of the graph-regexp chunker library com.myml.gexp,
 * which no registry serves: a typed span of a text, written from this program's callers.
 */
package com.myml.gexp.chunker;

import java.util.Objects;

public final class Chunk implements Comparable<Chunk> {

    public final String type;
    public final int start;
    public final int end;
    private final String text;

    public Chunk(String type, int start, int end, String text) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public String getContent() {
        return text.substring(start, end);
    }

    /** Ordered by start, then end, then type. */
    @Override
    public int compareTo(Chunk o) {
        int c = Integer.compare(start, o.start);
        if (c == 0) {
            c = Integer.compare(end, o.end);
        }
        return c != 0 ? c : type.compareTo(o.type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Chunk)) {
            return false;
        }
        Chunk c = (Chunk) o;
        return start == c.start && end == c.end && type.equals(c.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, start, end);
    }

    @Override
    public String toString() {
        return type + "[" + start + "," + end + "]" + getContent();
    }
}
