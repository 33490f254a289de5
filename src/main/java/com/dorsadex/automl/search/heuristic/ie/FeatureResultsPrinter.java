/*
 * Contract for writing collected feature results to a file at a given path.
 */
package com.dorsadex.automl.search.heuristic.ie;

import java.io.IOException;
import java.nio.file.Path;

public interface FeatureResultsPrinter {
  void print(Path path) throws IOException;
}
