/*
 * Reads the file at a path into a typed result and can fail with IOException.
 */
package com.dorsadex.ml.statistics.learner.reader;

import java.io.IOException;
import java.nio.file.Path;

public interface StatisticsFileReader<T> {

    T read(Path path) throws IOException;
}
