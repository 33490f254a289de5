/*
 * Wraps two ints created through the factory methods. They are compared and hashed so that equal
 * spans work as the same key in both hash maps and sorted maps.
 */
package com.dorsadex.vds.nlp;

import java.util.Objects;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * The begin and end offsets of an annotation, used as a map key that matches annotations by span.
 * Positions order by begin, then by end.
 */
public final class Position implements Comparable<Position> {

    private final int begin;
    private final int end;

    /**
     * Private; instances come only from the two of methods.
     */
    private Position(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public static Position of(int begin, int end) {
        return new Position(begin, end);
    }

    /**
     * Copies the annotation's offsets, so later changes to the annotation do not move this key.
     */
    public static Position of(Annotation annotation) {
        return new Position(annotation.getBegin(), annotation.getEnd());
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(Position o) {
        // Example: [2, 5) sorts before [2, 7) because the begins tie and 5 < 7. [1, 9) sorts
        // before both.
        int result = Integer.compare(begin, o.begin);
        return result != 0 ? result : Integer.compare(end, o.end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof is as strict here as a class comparison, and equals
        // stays consistent with compareTo.
        if (!(o instanceof Position)) {
            return false;
        }
        Position position = (Position) o;
        return begin == position.begin && end == position.end;
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }

    @Override
    public String toString() {
        // Prints begin and end in the form [2, 5).
        return "[" + begin + ", " + end + ")";
    }
}
