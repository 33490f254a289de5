/*
 * Creates the missing parent directories of a file path so that a later write to that path can
 * succeed.
 */
package com.dorsadex.ml.statistics.learner.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class FileHelperUtils {

    public static void createIntermediateDirectories(final String filePath) throws IOException {
        Path path = Paths.get(filePath);
        Optional<Path> intermediatePath = Optional.ofNullable(path.getParent());
        // A bare name such as "model.txt" has no parent, so nothing is created.
        if (intermediatePath.isPresent()) {
            Files.createDirectories(intermediatePath.get());
        }
    }

}
