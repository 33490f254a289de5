/*
 * Contract for saving experiment data with two directory paths, returning a Long, and shutting
 * down.
 */
package com.dorsadex.ml.statistics.service;

import java.io.IOException;

public interface ISaveStatisticsService {
    Long save(ExperimentData experimentData, String licenseInfoDirPath, String extractorsPath) throws IOException;

    void shutdown();
}
