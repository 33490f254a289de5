/*
 * Groups files found recursively under a root directory by their parent directory and returns the
 * groups keyed by a fold name. getAllSubDirsWithFiles lists the matching files and buckets them by
 * parent in first-seen order. It drops extractors.json from the root's own bucket and names each
 * bucket through findFold. Clashing names get underscores appended, so no group is overwritten.
 */
package com.dorsadex.ml.statistics.utils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DirScanner {

    private static final Logger LOG = LoggerFactory.getLogger(DirScanner.class);
    private static String EXTRACTORS_JSON = "extractors.json";

    private DirScanner() {
    }

    /**
     * TrueFileFilter lets listFiles descend into every subdirectory, so only the given filter
     * decides which files are kept.
     */
    public static Map<String, List<File>> getAllSubDirsWithFiles(String path, IOFileFilter filter) {
        LOG.debug("getAllSubDirsWithFiles, path = {}, filter = {}", path, filter);
        Map<File, List<File>> runDirs = new LinkedHashMap<>();
        File experimentDir = new File(path);
        Collection<File> allDataFiles = FileUtils.listFiles(experimentDir, filter, TrueFileFilter.INSTANCE);
        //creating map <dir, List<files>> for dirs
        for (File dataFile : allDataFiles) {
            // Buckets are keyed by File.equals on the parent path, and the LinkedHashMap keeps the
            // order in which listFiles returned the directories.
            List<File> files = runDirs.get(dataFile.getParentFile());
            if (files == null) {
                files = new LinkedList<>();
                runDirs.put(dataFile.getParentFile(), files);
            }
            files.add(dataFile);
        }

        Map<String, List<File>> result = new LinkedHashMap<>();

        //removing extractors.json from the root experimentDir
        for (Map.Entry<File, List<File>> entry : runDirs.entrySet()) {
            File runDir = entry.getKey();
            if (runDir.equals(experimentDir)) {
                Iterator<File> fileIterator = entry.getValue().iterator();
                while (fileIterator.hasNext()) {
                    // The name is lower-cased first, so "Extractors.JSON" in the root is removed
                    // as well.
                    if (EXTRACTORS_JSON.equals(fileIterator.next().getName().toLowerCase())) {
                        fileIterator.remove();
                    }
                }
                // A root that held only extractors.json produces no entry at all.
                if (entry.getValue().isEmpty()) {
                    continue;
                }
            }
            String foldName = findFold(runDir, experimentDir);
            if (foldName == null) {
                foldName = runDir.getName();
            }
            // Example: runs in fold1/a and fold1/b both resolve to "fold1", so the second is
            // stored as "fold1_" and a third as "fold1__".
            while (result.containsKey(foldName)) {
                foldName += "_";
            }
            result.put(foldName, entry.getValue());
        }
        return result;
    }

    /**
     * Checks runDir itself first, then each ancestor, stopping before experimentDir, whose own
     * name is never tested. For the root it returns null, and the caller falls back to the
     * directory name.
     */
    private static String findFold(File runDir, File experimentDir) {
        while (!runDir.equals(experimentDir)) {
            if (runDir.getName().startsWith("fold")) {
                return runDir.getName();
            }
            runDir = runDir.getParentFile();
        }
        return null;
    }

}
