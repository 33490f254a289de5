/*
 * Collects execution-time statistics per data set and method, either from timings recorded one by
 * one during a document or from pipe-separated lines produced by an earlier run. Timings from add
 * go into a per-document map, and onDocumentEnd must then be called to fold them into the data-set
 * map. That data-set map is what forEach, stream, logStatistics and getStatistics read. append
 * writes straight into the data-set map, and stream emits lines in the same six-field format that
 * append parses, so output can be read back in.
 */
package com.dorsadex.nlp.uima.util.statistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentStatistics {

    private static final Logger logger = LoggerFactory.getLogger(ComponentStatistics.class);

    public enum Method {
        FE_ON_START, FE_EXTRACT, TOTAL;

        /**
         * Built once from the constants, so getByName gives empty for any unknown or differently
         * cased name, and for null.
         */
        private static final Map<String, Method> lookupMap = Arrays.stream(values())
                .collect(Collectors.toMap(Enum::name, Function.identity()));

        public static Optional<Method> getByName(String enumName) {
            return Optional.ofNullable(lookupMap.get(enumName));
        }
    }

    private Map<String, MethodStatistics> dataSetStatistics = new HashMap<>();
    private Map<String, MethodStatistics> documentStatistics = new HashMap<>();

    public void add(String dataSetId, Method method, long execTime) {
        // Only the per-document map is touched here; the timing is not visible through stream or
        // getStatistics until onDocumentEnd runs.
        this.documentStatistics.computeIfAbsent(dataSetId, k -> new MethodStatistics()).add(method, execTime);
    }

    public void append(String statisticsLine) {
        if (statisticsLine == null) {
            logIncorrectFormat(statisticsLine);
            return;
        }
        // Expects dataSetId|METHOD|sum|min|max|count. String.split drops trailing empty fields, so
        // a line such as a|TOTAL|1|2|3| gives five tokens and is rejected.
        String[] tokens = statisticsLine.split("\\|");
        if (tokens == null || tokens.length != 6) {
            logIncorrectFormat(statisticsLine);
            return;
        }

        String dataSetId = tokens[0];
        Optional<Method> method = Method.getByName(tokens[1]);
        if (!method.isPresent()) {
            logIncorrectFormat(statisticsLine);
            return;
        }

        StatisticsDetails.Builder statisticsBuilder = new StatisticsDetails.Builder();
        // A bad number in any of the four numeric fields skips the whole line, so nothing is added
        // for it.
        try {
            statisticsBuilder
                    .sum(Long.valueOf(tokens[2]))
                    .min(Long.parseLong(tokens[3]))
                    .max(Long.parseLong(tokens[4]))
                    .count(Long.parseLong(tokens[5]));
        } catch (NumberFormatException e) {
            logIncorrectFormat(statisticsLine);
            return;
        }

        dataSetStatistics.computeIfAbsent(dataSetId, k -> new MethodStatistics()).add(method.get(), statisticsBuilder.build());
    }

    public void onDocumentEnd() {
        documentStatistics.forEach((dataSetId, statistics) -> {
            // A TOTAL is derived from getTotalSum of the document's timings only when none was
            // recorded explicitly, and it is added before combining so it reaches the data-set
            // statistics.
            if (!statistics.get(Method.TOTAL).isPresent()) {
                statistics.add(Method.TOTAL, statistics.getTotalSum());
            }
            dataSetStatistics.computeIfAbsent(dataSetId, k -> new MethodStatistics())
                    .combine(statistics);
        });
        // Clearing is required; otherwise the next call would merge this document's timings a
        // second time.
        documentStatistics.clear();
    }

    public void forEach(BiConsumer<String, MethodStatistics> action) {
        dataSetStatistics.forEach(action);
    }

    public Stream<String> stream() {
        return dataSetStatistics.entrySet().stream()
                .flatMap(e -> {
                    String dataSetId = e.getKey();
                    MethodStatistics methodStatistics = e.getValue();
                    return methodStatistics.getMethods().stream()
                            .map(m -> {
                                // Each line carries the same fields in the same order as append
                                // reads, e.g. doc1|FE_EXTRACT|120|10|60|4.
                                StatisticsDetails statistics = methodStatistics.get(m).get();
                                return new StringJoiner("|")
                                        .add(dataSetId)
                                        .add(m.name())
                                        .add(Long.toString(statistics.getSum()))
                                        .add(Long.toString(statistics.getMin()))
                                        .add(Long.toString(statistics.getMax()))
                                        .add(Long.toString(statistics.getCount()))
                                        .toString();
                            });
                });
    }

    public void logStatistics() {
        ComponentStatisticsLogger.logStatistics(stream());
    }

    protected Optional<StatisticsDetails> getStatistics(String dataSetId, Method method) {
        MethodStatistics methodStatistics = dataSetStatistics.get(dataSetId);
        if (methodStatistics == null) {
            return Optional.empty();
        }
        return methodStatistics.get(method);
    }

    private static String formatStatisticsLine(String dataSetId, Method method, StatisticsDetails statistics) {
        return new StringJoiner("|")
                .add(dataSetId)
                .add(method.name())
                .add(Long.toString(statistics.getSum()))
                .add(Long.toString(statistics.getMin()))
                .add(Long.toString(statistics.getMax()))
                .add(Long.toString(statistics.getCount()))
                .toString();
    }

    private static void logIncorrectFormat(String statisticsLine) {
        logger.warn("fePerformanceLog line '{}' has incorrect format and skipped", statisticsLine);
    }
}
