/*
 * Immutable span of begin and end offsets. equals and hashCode use both values, so two elements
 * covering the same span map to the same key, and compareTo is zero exactly when equals holds,
 * which keeps TreeMap and HashMap lookups consistent.
 */
package com.dorsadex.vds.sdk.nlp.component.util;

import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Objects;

/**
 * The begin and end offsets of an SDK element, used as a map key that matches elements by span.
 * Positions order by begin, then by end.
 */
public class Position implements Comparable<Position> {

    private final int begin;
    private final int end;

    public Position(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public static Position of(Element element) {
        return new Position(element.getBegin(), element.getEnd());
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(Position o) {
        int result = Integer.compare(begin, o.begin);
        // Ties on begin are broken by end, e.g. [2, 5) sorts before [2, 7), and [1, 9) sorts
        // before both.
        return result != 0 ? result : Integer.compare(end, o.end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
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
        return "[" + begin + ", " + end + ")";
    }
}
