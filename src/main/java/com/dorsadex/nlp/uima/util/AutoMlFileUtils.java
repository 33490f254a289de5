/*
 * Helpers for listing, ordering, copying, renaming and deleting the files of a working folder. The
 * listing methods take an optional seed: null keeps the order the file system returns, while a
 * non-null seed routes the results through shuffleWithSeed. That method sorts before shuffling, so
 * the same seed over the same set of entries gives the same order on each run. listFilePaths also
 * accepts a plain text file of paths, or a sibling file named _all, in place of a folder. Failures
 * to copy, rename or delete are logged, not thrown.
 */
package com.dorsadex.nlp.uima.util;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AutoMlFileUtils {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private AutoMlFileUtils() {
        // util class
    }

    /**
     * Each run of one or more non-word characters becomes a single underscore, so "my data-set/v2"
     * becomes "my_data_set_v2".
     */
    public static String escapeFolderName(String folderName) {
        return NON_WORD_PATTERN.matcher(folderName).replaceAll("_");
    }

    /**
     * Walks folderPath recursively. It keeps files that pass the file filter and descends only
     * into directories that pass the dir filter.
     */
    public static Collection<File> listFiles(File folderPath,
                                             FileAndDirIOFilters fileAndDirFilters,
                                             Long seed) {
        final Collection<File> allFiles =
                FileUtils.listFiles(folderPath, fileAndDirFilters.fileFilter, fileAndDirFilters.dirFilter);
        final boolean isSeeded = isSeeded(seed);

        if (!isSeeded) {
            return allFiles;
        }

        return shuffleWithSeed(allFiles, seed);
    }

    /**
     * Writes one path per line in UTF-8, replacing any existing content. The paths are shuffled
     * first when a seed is given.
     */
    public static void writeFilePaths(File allFilePaths, Collection<String> filePaths, Long seed) throws IOException {
        final boolean isSeeded = isSeeded(seed);

        if (isSeeded) {
            final List<String> shuffledFilePaths = shuffleWithSeed(filePaths, seed);
            FileUtils.writeLines(allFilePaths, CHARSET.name(), shuffledFilePaths);
        } else {
            FileUtils.writeLines(allFilePaths, CHARSET.name(), filePaths);
        }
    }

    private static boolean isSeeded(Long seed) {
        return seed != null;
    }

    /**
     * A failed copy is logged and skipped, and the loop goes on with the remaining files.
     */
    public static void copyFilesToDirectory(List<File> files, File directory) {
        files.forEach(fromFile -> {
            try {
                FileUtils.copyFileToDirectory(fromFile, directory);
            } catch (IOException e) {
                log.error("Can not copy file {} to folder {}", fromFile, directory);
            }
        });
    }

    /**
     * Tries three sources in order. A directory is listed non-recursively, files only. An existing
     * plain file is read as one path per line. Otherwise a file named _all next to the given path
     * is read, so a missing /data/train falls back to /data/_all. Only the directory case applies
     * the seed.
     */
    public static List<String> listFilePaths(String folderPath, Long seed) throws IOException {
        final File folder = new File(folderPath);

        if (folder.isDirectory()) {
            return listFilePathsInDirectory(folder, seed);
        } else if (folder.exists()) {
            return Files.readAllLines(Paths.get(folderPath));
        } else {
            final Path allPathsFile = Paths.get(folderPath).resolveSibling("_all");
            if (allPathsFile.toFile().exists()) {
                return Files.readAllLines(allPathsFile);
            } else {
                throw new IllegalArgumentException("Cannot read from " + folder);
            }
        }
    }

    /**
     * Unseeded listing: the entries in directory order.
     */
    public static Stream<Path> listFiles(Path dir) throws IOException {
        return listFiles(dir, null);
    }

    /**
     * With a seed, the entries are collected and the directory stream is closed before shuffling.
     * Without one, the open stream from Files.list is returned as is, so the caller must close it.
     */
    public static Stream<Path> listFiles(Path dir, Long seed) throws IOException {
        final boolean isSeeded = isSeeded(seed);

        if (!isSeeded) {
            return Files.list(dir);
        }

        List<Path> filePaths = new ArrayList<>();

        try (Stream<Path> paths = Files.list(dir)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                filePaths.add(path);
            }
        }

        return shuffleWithSeed(filePaths, seed).stream();
    }

    /**
     * Recursively renames each file under folder that does not yet start with prefix, keeping it
     * in its own parent directory. For example, prefix "a_" turns "x.txt" into "a_x.txt" and
     * leaves "a_y.txt" alone. A path that is not a directory is ignored.
     */
    public static void prefixFilesInFolder(String prefix, String folder) {
        final File directory = new File(folder);

        if (directory.isDirectory()) {
            IOFileFilter filter = TrueFileFilter.INSTANCE;
            FileUtils.listFiles(directory, filter, filter)
                    .forEach(file -> {
                        final String fileName = file.getName();
                        if (!fileName.startsWith(prefix)) {
                            final boolean successfulRename = file.renameTo(new File(file.getParentFile(), prefix + fileName));
                            if (!successfulRename) {
                                log.warn("File wasn't renamed from {} using prefix {}", fileName, prefix);
                            }
                        }
                    });
        }
    }

    public static void deleteFileIfExists(File fileToDelete) {
        if (fileToDelete.exists()) {
            log.warn("Target file already exists, deleting: {}", fileToDelete.getPath());
            final boolean fileDeleted = fileToDelete.delete();
            if (!fileDeleted) {
                log.warn("File wasn't deleted with path={}", fileToDelete);
            }
        }
    }

    /**
     * Removes the folder and its contents, with deleteQuietly ignoring any errors it hits.
     */
    public static void deleteFolderIfExists(File resultXmlFolder) {
        if (resultXmlFolder.exists()) {
            log.warn("Target folder already exists, deleting: {}", resultXmlFolder.getPath());
            FileUtils.deleteQuietly(resultXmlFolder);
        }
    }

    /**
     * Sorting first makes the result depend only on the elements and the seed, not on the incoming
     * order, so the same elements in any order give the same shuffle. A null seed returns an
     * unsorted copy. The input collection is not modified.
     */
    public static <T extends Comparable<? super T>> List<T> shuffleWithSeed(Collection<T> filePaths, Long seed) {
        List<T> filePathsToShuffle = new ArrayList<>(filePaths);

        if (seed != null) {
            Collections.sort(filePathsToShuffle);
            Collections.shuffle(filePathsToShuffle, new Random(seed));
        }

        return filePathsToShuffle;
    }

    /**
     * Keeps only regular files from the top level of the directory and returns their absolute
     * paths.
     */
    private static List<String> listFilePathsInDirectory(File directory, Long seed) throws IOException {
        final boolean isSeeded = isSeeded(seed);

        if (directory.isDirectory()) {
            try (Stream<Path> filesList = Files.list(directory.toPath())) {
                final List<String> fileList = filesList
                        .filter(path -> path.toFile().isFile())
                        .map(path -> path.toAbsolutePath().toString())
                        .collect(Collectors.toList());

                return isSeeded
                        ? shuffleWithSeed(fileList, seed)
                        : fileList;
            }
        } else {
            throw new IllegalArgumentException(
                    "Cannot be invoked for non-folder files, invoked for path=" + directory
            );
        }
    }

    private static final Pattern NON_WORD_PATTERN = Pattern.compile("\\W+");

    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Pairs the file filter with the directory filter that listFiles hands to the recursive walk.
     */
    public static class FileAndDirIOFilters {

        private final IOFileFilter fileFilter;
        private final IOFileFilter dirFilter;

        private FileAndDirIOFilters(IOFileFilter fileFilter, IOFileFilter dirFilter) {
            this.fileFilter = fileFilter;
            this.dirFilter = dirFilter;
        }

        public static FileAndDirIOFilters fileAndDirFilters(IOFileFilter fileFilter, IOFileFilter dirFilter) {
            return new FileAndDirIOFilters(fileFilter, dirFilter);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FileAndDirIOFilters)) return false;
            final FileAndDirIOFilters that = (FileAndDirIOFilters) o;
            return Objects.equals(fileFilter, that.fileFilter) &&
                    Objects.equals(dirFilter, that.dirFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileFilter, dirFilter);
        }
    }

}
