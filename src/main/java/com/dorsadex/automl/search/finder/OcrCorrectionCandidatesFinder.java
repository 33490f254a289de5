/*
 * Scores each candidate-to-replacement pair of an OCR dictionary against gold data and returns the
 * pairs whose accuracy reaches a threshold. For each pair, only gold records whose text contains
 * the candidate are inspected. Each occurrence of the candidate in the normalised text counts
 * toward the total, and counts as correct when the normalised gold value holds the replacement at
 * the same offset. Per-record counts are summed into one ComponentStatistics per pair before
 * accuracy is computed and filtered.
 */
package com.dorsadex.automl.search.finder;

import com.google.common.collect.Multimap;
import com.dorsadex.automl.search.finder.statistics.ComponentStatistics;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OcrCorrectionCandidatesFinder {

    private static final String CONTROL_CHARACTERS_PATTERN = "\\p{Cntrl}";
    private static final String MULTIPLE_WHITESPACES_PATTERN = "\\p{Space}+";

    /**
     * Accuracy is compared with >=, so the default constructor keeps a pair that scores exactly
     * 0.8.
     */
    private static final double DEFAULT_ACCURACY_THRESHOLD = 0.8;
    private double accuracyThreshold;

    public OcrCorrectionCandidatesFinder() {
        this(DEFAULT_ACCURACY_THRESHOLD);
    }

    public OcrCorrectionCandidatesFinder(double accuracyThreshold) {
        this.accuracyThreshold = accuracyThreshold;
    }

    public Map<String, String> find(Collection<GoldData> goldData,
                                    Multimap<String, String> ocrDictionary) {

        List<ComponentStatistics<ReplacementCandidate>> statistics = new ArrayList<>();
        ocrDictionary.forEach((candidate, replacement) ->
                statistics.add(getOcrReplacementStatistics(goldData, candidate, replacement).calculateAccuracy()));

        return findCandidatesWithHighAccuracy(statistics);
    }

    private Map<String, String> findCandidatesWithHighAccuracy(List<ComponentStatistics<ReplacementCandidate>> statistics) {
        // When one candidate has several kept replacements, the merge function keeps the one met
        // first in the multimap's iteration order.
        return statistics.stream()
                .filter(stats -> stats.getAccuracy() >= accuracyThreshold)
                .collect(Collectors.toMap(
                        stats -> stats.getComponent().getCandidate(),
                        stats -> stats.getComponent().getReplacement(),
                        (candidate1, candidate2) -> candidate1));
    }

    private ComponentStatistics<ReplacementCandidate> getOcrReplacementStatistics(Collection<GoldData> goldData,
                                                                                  String candidate,
                                                                                  String replacement) {
        ComponentStatistics<ReplacementCandidate> componentStatistics = new ComponentStatistics<>();
        componentStatistics.component(new ReplacementCandidate().candidate(candidate).replacement(replacement));

        // A pair found in no record keeps a total of zero and scores accuracy 0.
        goldData.stream()
                .filter(data -> data.getText().contains(candidate))
                .forEach(data -> componentStatistics.add(calculateTagStatistics(candidate, replacement, data)));

        return componentStatistics;
    }

    private ComponentStatistics calculateTagStatistics(String candidate, String replacement, GoldData data) {
        ComponentStatistics<ReplacementCandidate> statistics = new ComponentStatistics<>();
        // Offsets from the normalised text are reused unchanged on the normalised gold value. For
        // text "c0de", value "code", candidate "0" and replacement "o", start is 1 and end is 2,
        // and the substring "o" matches.
        List<Integer> matchesStartIndexes = findMatchesStartIndexes(removeExtraSpaces(data.getText()), candidate);
        matchesStartIndexes.forEach(
                startIndex -> {
                    // the replacement is counted as correct when the gold value holds it at the same position
                    int endIndex = startIndex + replacement.length();
                    String goldValue = removeExtraSpaces(data.getValue());
                    // A value too short to reach endIndex skips the substring call, which would
                    // otherwise throw, yet the match still adds to the total as a miss.
                    if (goldValue.length() >= endIndex) {
                        String textPartInGold = goldValue.substring(startIndex, endIndex);
                        if (textPartInGold.equals(replacement)) {
                            statistics.incrementCorrect();
                        }
                    }
                    statistics.incrementTotal();
                });

        return statistics;
    }

    private List<Integer> findMatchesStartIndexes(String text, String candidate) {
        List<Integer> indexes = new ArrayList<>();
        int index = text.indexOf(candidate);

        while (index != -1) {
            indexes.add(index);
            // Searching from index + 1 finds overlapping matches, so "aa" in "aaa" gives 0 and 1.
            index = text.indexOf(candidate, index + 1);
        }

        return indexes;
    }

    /**
     * Trim runs first, then control characters such as tab become spaces and whitespace runs
     * collapse to one, so "a\t\tb " becomes "a b".
     */
    private String removeExtraSpaces(String text) {
        return text.trim()
                .replaceAll(CONTROL_CHARACTERS_PATTERN, " ")
                .replaceAll(MULTIPLE_WHITESPACES_PATTERN, " ");
    }
}
