/*
 * Merges per-document tokenizer statistics into one running total per tokenizer id, kept in the
 * order ids are first seen. add is called per document and the totals are read at the end.
 */
package com.dorsadex.automl.tokenizer;

import com.dorsadex.automl.tokenizer.util.TokenizerStatistics;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sums the statistics of each tokenizer over all documents.
 */
public class TokenizerStatisticsAggregator {

    private final Map<String, TokenizerStatistics> aggregated = new LinkedHashMap<>();

    public void add(Collection<TokenizerStatistics> statistics) {
        for (TokenizerStatistics statistic : statistics) {
            // A new id starts from a zeroed entry; for example, tokensCount 3 and then 5 for the
            // same id sums to 8.
            TokenizerStatistics sum = aggregated.computeIfAbsent(statistic.getId(), TokenizerStatistics::new);
            sum.setTokensCount(sum.getTokensCount() + statistic.getTokensCount())
                    .setCharMissed(sum.getCharMissed() + statistic.getCharMissed())
                    .setFit(sum.getFit() + statistic.getFit());
        }
    }

    public Collection<TokenizerStatistics> getAggregatedStatistics() {
        // A live view of the map: later add calls change the returned entries.
        return aggregated.values();
    }
}
