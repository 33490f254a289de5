/*
 * One static entry point. An empty pattern returns no matches, and a non-positive maximal distance
 * falls back to exact indexOf search. Otherwise it updates one column of the edit distance table
 * per text character. Each cell also carries the text index where its best alignment began, so a
 * span [start, end) can be reported as soon as the last row is within the limit.
 */
package com.dorsadex.automl.autotagging;

import com.dorsadex.automl.autotagging.model.Match;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the occurrences of a text in a longer sequence that are within a maximal Levenshtein
 * distance of it (approximate string matching, Sellers' algorithm). Overlapping candidates are
 * resolved left to right, keeping the closest one of each run of neighbouring candidates.
 */
public final class FuzzySearch {

    private FuzzySearch() {
    }

    public static List<Match> findNearMatches(String subsequence, String sequence, int maxLDist) {
        List<Match> matches = new ArrayList<>();
        // Returns an empty list instead of matches at every position.
        if (subsequence.isEmpty()) {
            return matches;
        }
        if (maxLDist <= 0) {
            // Each search resumes after the previous occurrence, so occurrences never overlap:
            // "aa" in "aaaa" gives [0,2) and [2,4).
            for (int from = sequence.indexOf(subsequence); from >= 0;
                 from = sequence.indexOf(subsequence, from + subsequence.length())) {
                matches.add(new Match(from, from + subsequence.length(), 0));
            }
            return matches;
        }

        int m = subsequence.length();
        // distance and start of the best alignment of the first i pattern characters ending at the
        // current text position
        int[] distance = new int[m + 1];
        int[] start = new int[m + 1];
        // Column 0 aligns against an empty text prefix, so i pattern characters cost i; start
        // stays 0 in every row.
        for (int i = 0; i <= m; i++) {
            distance[i] = i;
        }
        Match candidate = null;
        for (int j = 1; j <= sequence.length(); j++) {
            int diagonalDistance = distance[0];
            int diagonalStart = start[0];
            // Row 0 gets distance 0 and start j in every column, which lets a match begin at any
            // text position.
            distance[0] = 0;
            start[0] = j;
            for (int i = 1; i <= m; i++) {
                int previousDistance = distance[i];
                int previousStart = start[i];
                // Substitution extends the diagonal cell; on ties it wins, then insertion, then
                // deletion.
                int substitution = diagonalDistance + (subsequence.charAt(i - 1) == sequence.charAt(j - 1) ? 0 : 1);
                int deletion = distance[i] + 1;
                int insertion = distance[i - 1] + 1;
                if (substitution <= deletion && substitution <= insertion) {
                    distance[i] = substitution;
                    start[i] = diagonalStart;
                } else if (insertion <= deletion) {
                    distance[i] = insertion;
                    // Insertion skips pattern character i within this column, so it inherits the
                    // start of row i - 1.
                    start[i] = start[i - 1];
                } else {
                    // Deletion extends this row's previous column by one text character, so
                    // start[i] keeps its old value.
                    distance[i] = deletion;
                }
                diagonalDistance = previousDistance;
                diagonalStart = previousStart;
            }
            if (distance[m] <= maxLDist) {
                Match match = new Match(start[m], j, distance[m]);
                // A match starting before the candidate ends overlaps it and replaces it only with
                // a strictly smaller distance; e.g. "abc" in "xabcx" with limit 1 first holds
                // [1,3) dist 1, which [1,4) dist 0 replaces, while [1,5) dist 1 is not taken.
                if (candidate != null && match.getStart() < candidate.getEnd()) {
                    if (match.getDist() < candidate.getDist()) {
                        candidate = match;
                    }
                } else {
                    // A non-overlapping match closes the run: the held candidate is final and is
                    // added before the new match replaces it.
                    if (candidate != null) {
                        matches.add(candidate);
                    }
                    candidate = match;
                }
            }
        }
        // The last run has no later match to close it, so its candidate is added after the loop.
        if (candidate != null) {
            matches.add(candidate);
        }
        return matches;
    }
}
