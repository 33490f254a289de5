/*
 * Gives spans value semantics, so they can be compared and used as keys of hash sets and maps.
 */
package com.dorsadex.nlp.ssi;

import java.util.Objects;

/**
 * A span [start, end) of a text; equal spans are equal ranges.
 */
public class Range {

  private final int start;
  private final int end;

  public Range(int start, int end) {
    this.start = start;
    this.end = end;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Range)) {
      return false;
    }
    Range range = (Range) o;
    return start == range.start && end == range.end;
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal ranges hash alike.
    return Objects.hash(start, end);
  }

  @Override
  public String toString() {
    return "[" + start + "," + end + ")";
  }
}
