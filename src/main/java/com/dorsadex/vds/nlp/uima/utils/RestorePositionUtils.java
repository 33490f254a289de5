/*
 * Each position is mapped with two passes over the removed ranges, one for begin and one for end.
 * The new positions are returned in the same order as the input list.
 */
package com.dorsadex.vds.nlp.uima.utils;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.dorsadex.vds.sdk.nlp.component.util.Position;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Maps spans found in a normalized text back to the original text. Each range [a, b] holds the
 * original offsets of the b - a characters removed at a by the normalization.
 */
public final class RestorePositionUtils {

    private RestorePositionUtils() {
    }

    public static List<Position> restorePositions(RangeSet<Integer> removedRanges, List<Position> positions) {
        return positions.stream()
                .map(position -> new Position(restoreBegin(removedRanges, position.getBegin()),
                        restoreEnd(removedRanges, position.getEnd())))
                .collect(Collectors.toList());
    }

    private static int restoreBegin(RangeSet<Integer> removedRanges, int offset) {
        int restored = offset;
        for (Range<Integer> range : removedRanges.asRanges()) {
            // characters removed at or before the offset shift it
            if (range.lowerEndpoint() <= restored) {
                // asRanges visits ranges in ascending order, and each test uses the offset already
                // shifted, so it is compared in original coordinates. For ranges [2,4] and [5,6],
                // a normalized begin of 3 moves to 5, and then, since 5 is at least 5, to 6.
                restored += range.upperEndpoint() - range.lowerEndpoint();
            }
        }
        return restored;
    }

    private static int restoreEnd(RangeSet<Integer> removedRanges, int offset) {
        int restored = offset;
        for (Range<Integer> range : removedRanges.asRanges()) {
            // an exclusive end is shifted only by characters removed before it
            if (range.lowerEndpoint() < restored) {
                restored += range.upperEndpoint() - range.lowerEndpoint();
            }
        }
        return restored;
    }
}
