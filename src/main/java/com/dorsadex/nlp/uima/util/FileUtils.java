/*
 * Small filesystem helpers: sanitizing names into folder-safe strings, resolving a path into a
 * list of file paths, adding a prefix to file names under a folder, and deleting existing files or
 * folders with a warning.
 */
package com.dorsadex.nlp.uima.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger(com.dorsadex.nlp.uima.util.FileUtils.class);

    public static String escapeFolderName(String input) {
        // Each run of non-word characters becomes one underscore, so "my folder-1.x" becomes
        // "my_folder_1_x".
        return input.replaceAll("\\W+", "_");
    }

    /**
     * Resolves paths in three ways. A directory gives the absolute paths of its direct regular
     * files, without recursion. An existing file is read as one path per line. Otherwise a sibling
     * named "_all" is read line by line, and if that is also missing an IllegalArgumentException
     * is thrown.
     */
    public static List<String> listFilePaths(String pathStr) throws IOException {
        File path = new File(pathStr);
        if (path.isDirectory()) {
            try (Stream<Path> stream = Files.list(Paths.get(pathStr))) {
                return stream.filter(Files::isRegularFile)
                        .map(it -> it.toAbsolutePath().toString())
                        .collect(Collectors.toList());
            }
        } else if (path.exists()) {
            return Files.readAllLines(Paths.get(pathStr));
        } else {
            Path all = Paths.get(pathStr).resolveSibling("_all");
            if (Files.exists(all)) {
                return Files.readAllLines(all);
            } else {
                throw new IllegalArgumentException(String.format("Cannot read from %s", path));
            }
        }
    }

    public static void prefixFilesInFolder(String prefix, String folder) {
        File path = new File(folder);
        if (path.isDirectory()) {
            IOFileFilter trueFilter = TrueFileFilter.INSTANCE;
            // Passing the true filter for directories makes the listing recurse into every
            // subfolder.
            org.apache.commons.io.FileUtils.listFiles(path,
                    trueFilter,
                    trueFilter)
                    .forEach(it -> {
                        // Files that already carry the prefix are skipped, so calling this twice
                        // does not double the prefix. A non-directory folder argument does
                        // nothing.
                        if (!it.getName().startsWith(prefix)) {
                            it.renameTo(new File(it.getParentFile(), prefix + it.getName()));
                        }
                    });
        }
    }

    public static void deleteFileIfExists(File file) {
        if (file.exists()) {
            logger.warn("Target file already exists, deleting: {}", file.getPath());
            file.delete();
        }
    }

    public static void deleteFolderIfExists(File folder) throws IOException {
        if (folder.exists()) {
            logger.warn("Target folder already exists, deleting: {}", folder.getPath());
            // Deletes the folder recursively, contents included.
            org.apache.commons.io.FileUtils.deleteDirectory(folder);
        }
    }

    private FileUtils() {
    }
}
