/*
 * Static file-system helpers that share no state. They turn a name into a folder-safe token and
 * resolve a list of file paths from a directory, a listing file or a sibling "_all" file. They
 * also add a prefix to every file in a tree and delete an existing file or folder, logging a
 * warning first.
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

import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Each run of non-word characters becomes a single underscore, so "a b/c" gives "a_b_c" and
     * "x--y" gives "x_y".
     */
    public static String escapeFolderName(String name) {
        return name.replaceAll("\\W+", "_");
    }

    /**
     * The checks run in a fixed order: a directory wins, then an existing file, and only a missing
     * path falls back to the "_all" file beside it. If none of these applies, the call ends in
     * IllegalArgumentException.
     */
    public static List<String> listFilePaths(String pathToSubFolder) throws IOException {
        File fileToBeModels = new File(pathToSubFolder);
        if (fileToBeModels.isDirectory()) {
            try (Stream<Path> stream = Files.list(Paths.get(pathToSubFolder))) {
                // Only regular files directly inside the folder are kept, as absolute paths,
                // because Files.list does not descend into subfolders.
                return stream.filter(file -> Files.isRegularFile(file))
                        .map(l -> l.toAbsolutePath().toString()).collect(Collectors.toList());
            }
        } else if (fileToBeModels.exists()) { /* a plain file lists the paths line by line */
            return Files.readAllLines(Paths.get(pathToSubFolder));
        } else {
            Path allFile;
            if (Files.exists(allFile = Paths.get(pathToSubFolder).resolveSibling("_all"))) {/* fall back to the sibling "_all" listing */
                return Files.readAllLines(allFile);
            } else {
                throw new IllegalArgumentException("Cannot read from " + fileToBeModels);
            }
        }
    }

    /**
     * Both TrueFileFilter arguments make the listing recurse into every subfolder. Files whose
     * name already starts with the prefix are skipped, so a second run adds nothing. A path that
     * is not a directory does nothing.
     */
    public static void prefixFilesInFolder(String prefix, String folder) {
        File directoryToScan = new File(folder);
        if (directoryToScan.isDirectory()) {
            org.apache.commons.io.FileUtils.listFiles(directoryToScan, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).forEach(file -> {
                if (!file.getName().startsWith(prefix)) {
                    // The file stays in the same parent folder; only its name changes.
                    file.renameTo(new File(file.getParentFile(), prefix + file.getName()));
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

    /**
     * A missing folder is left alone; an existing one is removed together with everything inside
     * it.
     */
    public static void deleteFolderIfExists(File folder) throws IOException {
        if (folder.exists()) {
            logger.warn("Target folder already exists, deleting: {}", folder.getPath());
            org.apache.commons.io.FileUtils.deleteDirectory(folder);
        }
    }
}
