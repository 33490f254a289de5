/*
 * Contract for turning one result file into a list of typed records.
 */
package com.dorsadex.automl.search.fe.reader;

import java.nio.file.Path;
import java.util.List;

public interface FeResultsReader<R> {

  List<R> readResults(Path filePath);
}
