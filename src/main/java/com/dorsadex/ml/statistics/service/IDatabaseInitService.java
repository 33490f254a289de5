/*
 * Contract for database setup work: checking the default group, parsing a result file and its
 * recognition files into an execution, checking whether an execution is empty, and shutting down.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.service.impl.ParserTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface IDatabaseInitService {

    void checkDefaultGroup();

    /**
     * Returns a Long and may fail with IOException.
     */
    Long parseAndSave(String pathToJsonFile, Execution execution, ParserTypes format, Map<String, List<File>> recognitionFiles, Path path, String extractorsPath) throws IOException;

    void shutdown();

    boolean checkExecutionIsEmpty(Long executionId);
}
