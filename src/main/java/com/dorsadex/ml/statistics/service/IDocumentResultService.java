/*
 * Contract for saving an execution's document results with a given folder path.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.domain.Execution;

import java.nio.file.Path;

public interface IDocumentResultService {
    void save(Execution execution, Path recognitionJavaFolderPath);
}
