/*
 * Static sink that sends statistics lines to one named logger, so their destination is fixed by
 * that logger's configuration.
 */
package com.dorsadex.nlp.uima.util.statistics;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes component statistics lines to the "fePerformanceLog" logger, whose file
 * (fePerformanceLog.log) FEPerformanceAggregator reads back.
 */
public final class ComponentStatisticsLogger {

    private static final Logger logger = LoggerFactory.getLogger("fePerformanceLog");

    private ComponentStatisticsLogger() {
    }

    public static void logStatistics(Stream<String> statisticsLines) {
        // Each string becomes one info line, in stream order; the stream is consumed.
        statisticsLines.forEach(logger::info);
    }
}
