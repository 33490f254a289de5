package com.dorsadex.automl.statistics.learner.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class FileHelperUtils {
    private FileHelperUtils() {
    }


    /**
     * Creates all required intermediate directories by provided file path
     *
     * @param filePath file path
     */
    public static void createIntermediateDirectories(String filePath) throws IOException {
        Path p = Paths.get(filePath);
        // A bare file name has no parent, so nothing is created. Directories that already exist
        // are left as they are.
        Optional<Path> parent = Optional.ofNullable(p.getParent());
        if (parent.isPresent()) {
            Files.createDirectories(parent.get());
        }
    }

}
