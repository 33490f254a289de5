package com.dorsadex.automl.statistics.learner.reader;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Used by {@link InterpolationBaseModel} during it's training phase to
 * read training data from a file
 */
public interface StatisticsFileReader<T> {

    /**
     * Reads input from a file, located under {@code inputPath} and
     * converts it to training data for further approximation
     *
     * @param inputPath a valid path to a file, containing training data
     * @return training data read from the file
     */
    T read(Path inputPath) throws IOException;
}
