/*
 * Accumulates timings per method in an EnumMap, merging each new sample into that method's running
 * StatisticsDetails. Instances can be combined to aggregate several sources.
 */
package com.dorsadex.nlp.uima.util.statistics;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Execution time statistics of one component, per method.
 */
public class MethodStatistics {

    private final Map<ComponentStatistics.Method, StatisticsDetails> statistics = new EnumMap<>(ComponentStatistics.Method.class);

    public void add(ComponentStatistics.Method method, long execTime) {
        add(method, StatisticsDetails.of(execTime));
    }

    public void add(ComponentStatistics.Method method, StatisticsDetails details) {
        // merge stores the details on first use and otherwise replaces the entry with the combined
        // value.
        statistics.merge(method, details, StatisticsDetails::combine);
    }

    public Optional<StatisticsDetails> get(ComponentStatistics.Method method) {
        return Optional.ofNullable(statistics.get(method));
    }

    public Set<ComponentStatistics.Method> getMethods() {
        return statistics.keySet();
    }

    /**
     * Sum of the execution times of every method but TOTAL.
     */
    public long getTotalSum() {
        // Example: TOTAL with sum 100 and two other methods with sums 60 and 10 give 70.
        return statistics.entrySet().stream()
                .filter(e -> e.getKey() != ComponentStatistics.Method.TOTAL)
                .mapToLong(e -> e.getValue().getSum())
                .sum();
    }

    public void combine(MethodStatistics other) {
        // Folds each of other's entries into this one; other itself is not changed.
        other.statistics.forEach(this::add);
    }
}
