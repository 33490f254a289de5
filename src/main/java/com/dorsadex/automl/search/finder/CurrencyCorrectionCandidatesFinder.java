/*
 * Picks currency replacements that make gold text match gold values. find scores each
 * candidate-to-replacement entry of the dictionary against the gold records whose text contains
 * the candidate. It replaces every occurrence and normalizes whitespace on both text and value.
 * Entries whose accuracy reaches the threshold, 0.8 by default, are kept as a map from candidate
 * to replacement.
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

public class CurrencyCorrectionCandidatesFinder {

  private static final String CONTROL_CHARACTERS_PATTERN = "\\p{Cntrl}";
  private static final String MULTIPLE_WHITESPACES_PATTERN = "\\p{Space}+";
  private static final double DEFAULT_ACCURACY_THRESHOLD = 0.8;

  private double accuracyThreshold;

  public CurrencyCorrectionCandidatesFinder() {
    this(DEFAULT_ACCURACY_THRESHOLD);
  }

  public CurrencyCorrectionCandidatesFinder(double accuracyThreshold) {
    this.accuracyThreshold = accuracyThreshold;
  }

  public Map<String, String> find(Collection<GoldData> goldData, Multimap<String, String> currenciesDictionary) {
    List<ComponentStatistics<ReplacementCandidate>> statistics = new ArrayList<>();
    // Each key-value pair of the multimap is scored on its own, so one candidate with two
    // replacements yields two statistics.
    currenciesDictionary
        .forEach((candidate, replacement) -> statistics.add(getCandidateStatistics(goldData, candidate, replacement)));

    return findCandidatesWithHighAccuracy(statistics);
  }

  private Map<String, String> findCandidatesWithHighAccuracy(List<ComponentStatistics<ReplacementCandidate>> statistics) {
    // Accuracy equal to the threshold passes. At most one replacement is kept for each candidate:
    // when several pass, the merge keeps the one met first in the dictionary's iteration order.
    return statistics.stream()
        .filter(stats -> stats.getAccuracy() >= accuracyThreshold)
        .collect(Collectors.toMap(
            stats -> stats.getComponent().getCandidate(),
            stats -> stats.getComponent().getReplacement(),
            (candidate1, candidate2) -> candidate1));
  }

  private ComponentStatistics<ReplacementCandidate> getCandidateStatistics(Collection<GoldData> goldData,
                                                                           String candidate,
                                                                           String replacement) {
    ComponentStatistics<ReplacementCandidate> statistics = new ComponentStatistics<>();
    List<GoldData> data = getDataWithReplacements(goldData, candidate, replacement);

    return statistics.component(new ReplacementCandidate()
        .candidate(candidate)
        .replacement(replacement))
        .correct(calculateCorrect(data))
        .total(data.size())
        .calculateAccuracy();
  }

  private List<GoldData> getDataWithReplacements(Collection<GoldData> goldData,
                                                 String candidate,
                                                 String replacement) {
    List<GoldData> goldDataWithReplacements = new ArrayList<>();
    // Only records whose text contains the candidate are scored, so the total counts those records
    // alone. The value is whitespace-normalized too, so spacing differences alone do not count as
    // mismatches.
    goldData.stream()
      .filter(data -> data.getText().contains(candidate))
      .forEach(data -> goldDataWithReplacements.add(new GoldData(
          removeExtraSpaces(data.getText().replace(candidate, replacement)),
          data.getName(),
          removeExtraSpaces(data.getValue()),
          data.getAttributes())));

    return goldDataWithReplacements;
  }

  private int calculateCorrect(List<GoldData> data) {
    return (int) data.stream()
        .filter(goldData -> goldData.getValue().equals(goldData.getText()))
        .count();
  }

  private String removeExtraSpaces(String text) {
    // The order matters: after trimming, control characters such as tabs become spaces, and then
    // each whitespace run collapses to one space, so a value with two tabs between 5 and USD
    // becomes 5 USD.
    return text.trim()
        .replaceAll(CONTROL_CHARACTERS_PATTERN, " ")
        .replaceAll(MULTIPLE_WHITESPACES_PATTERN, " ");
  }
}
