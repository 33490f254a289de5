/*
 * Collects files with one exact name from the folder named by the WORKFLOW_LOG_FOLDER system
 * property, then from workingDir/experiment. If the property is unset or names no existing path,
 * the result is empty even when the experiment folder exists.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class PerformanceAggregatorUtils {


    /**
     * Find list of all log files to scan,
     * excluding symlinks under the experiment folder
     */

    public static List<File> findLogFiles(File workingDir, String logFileName) {
        List<File> logFiles = new ArrayList<>();
        String logsDirPath = System.getProperty("WORKFLOW_LOG_FOLDER");
        File logsDir = logsDirPath != null ? new File(logsDirPath) : null;
        if (logsDir != null && logsDir.exists()) {
            // TrueFileFilter as the directory filter makes the search recurse into every
            // subfolder.
            logFiles.addAll(FileUtils.listFiles(
                    logsDir,
                    new NameFileFilter(logFileName),
                    TrueFileFilter.INSTANCE
            ));
            File experimentDir = new File(workingDir, "experiment");
            if (experimentDir.exists()) {
                // Here symlinked subfolders are not entered, because NoSymlinkFileFilter is the
                // directory filter.
                logFiles.addAll(FileUtils.listFiles(
                        experimentDir,
                        new NameFileFilter(logFileName),
                        NoSymlinkFileFilter.INSTANCE
                ));
            }
            return logFiles;
        }
        //no workflow log folder
        return logFiles;
    }
}
