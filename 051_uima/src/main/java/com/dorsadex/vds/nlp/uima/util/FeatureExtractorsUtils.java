package com.dorsadex.vds.nlp.uima.util;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;

public class FeatureExtractorsUtils {

    private static final String FEATURE_NAME_PART_SEPARATOR = "_";

    /**
     * Order of preference: the candidate itself if it is a cell, then the first cell covering it,
     * then the first cell inside it; null if none exists.
     */
    public static Cell getFocusCell(Document document, Element candidate) {
        Cell cell;

        if (candidate instanceof Cell) {
            cell = (Cell) candidate;
        }
        else {
            Collection<Cell> coveringCells = document.findCovering(Cell.class, candidate);

            if (coveringCells == null || coveringCells.isEmpty()) {
                Collection<Cell> coveredCells = document.findCovered(Cell.class, candidate);
                if (coveredCells == null || coveredCells.isEmpty()) {
                    return null;
                }
                else {
                    cell = Iterables.getFirst(coveredCells, null);
                }
            }
            else {
                cell = Iterables.getFirst(coveringCells, null);
            }
        }

        return cell;
    }

    /**
     * Returns the first non-blank index at or after begin, or -1 if there is none. Example: ("
     * ab", 0) gives 2.
     */
    public static int getIndexOfFollowingNonEmptyChar(String text, int begin) {
        int index = begin;
        while (index < text.length() && isEmptyChar(text.charAt(index))) {
            index++;
        }

        if (index == text.length()) {
            index = -1;
        }

        return index;
    }

    /**
     * Scans backwards from end - 1 and tests index 0 separately, so the result is -1 only when the
     * whole prefix is blank. Example: ("ab  ", 4) gives 1.
     */
    public static int getIndexOfPreviousNonEmptyChar(String text, int end) {
        int index = end - 1;
        while (index > 0 && isEmptyChar(text.charAt(index))) {
            index--;
        }

        if (index == 0 && isEmptyChar(text.charAt(index))) {
            index = -1;
        }

        return index;
    }

    private static boolean isEmptyChar(char ch) {
        // Treats the space and every control character (code 32 or below) as blank.
        return ch <= ' ';
    }

    /**
     * begin is inclusive and end exclusive. Example: ("  ab  ", 0, 6) gives "ab"; an all-blank
     * range gives "".
     */
    public static String getTrimmedTextByIndexes(String text, int begin, int end) {

        int start = getIndexOfFollowingNonEmptyChar(text, begin);
        if (start < 0) {
            return "";
        }

        int finish = getIndexOfPreviousNonEmptyChar(text, end);
        if (finish < start) {
            return "";
        }

        return text.substring(start, finish + 1);
    }

    public static String createFeatureName(String... parts) {
        return String.join(FEATURE_NAME_PART_SEPARATOR, parts);
    }

}
