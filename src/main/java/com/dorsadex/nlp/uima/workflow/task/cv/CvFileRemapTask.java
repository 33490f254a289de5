/*
 * Copies a folder of path-list files to a new location and rewrites each path in the copies to
 * point into another folder. execute deletes the target, copies the source into it, then passes
 * each visible copied file to processFileContent. That method maps each line to remapFolder plus
 * the line's file name plus appendSuffix. The source files are only read. Builder turns its four
 * settings into a TaskDescriptor.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class CvFileRemapTask extends BaseTask {
    public static final String PARAM_SOURCE_FOLDER = "sourceFolder";
    public static final String PARAM_TARGET_FOLDER = "targeFolder";
    public static final String PARAM_REMAP_FOLDER = "targetReplacementFolder";
    public static final String PARAM_APPEND_SUFFIX = "appendSuffix";

    @Parameter(PARAM_SOURCE_FOLDER)
    private String sourceFolder;

    @Parameter(PARAM_TARGET_FOLDER)
    private String targetFolder;

    @Parameter(PARAM_REMAP_FOLDER)
    private String remapFolder;

    @Parameter(PARAM_APPEND_SUFFIX)
    private String appendSuffix = "";

    public void execute() {
        try {
            File targetFolderFile = new File(targetFolder);
            // Clearing the target first keeps files from an earlier run out of the copy.
            AutoMlFileUtils.deleteFolderIfExists(targetFolderFile);

            FileUtils.copyDirectory(new File(sourceFolder), targetFolderFile);

            // Only visible files in visible subfolders of the copy are rewritten; hidden ones keep
            // their original lines.
            Collection<File> files = FileUtils.listFiles(targetFolderFile, HiddenFileFilter.VISIBLE, HiddenFileFilter.VISIBLE);
            for (File file : files) {
                processFileContent(file);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void processFileContent(File file) throws IOException {
        // Only the last name element of each line is kept: with remapFolder /out/xmi and suffix
        // .xmi, the line /data/a/doc1.txt becomes /out/xmi/doc1.txt.xmi, made absolute and
        // normalized.
        List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8).stream()
                .map(l -> Paths.get(remapFolder, new File(l).getName() + appendSuffix)
                        .toAbsolutePath()
                        .normalize()
                        .toString())
                .collect(Collectors.toList());

        // Overwrites the copied file in place with the rewritten lines, keeping their order.
        FileUtils.writeLines(file, lines);
    }

    public static class Builder {
        private String sourceFolder;
        private String targetFolder;
        private String remapFolder;
        private String appendSuffix = "";

        public Builder sourceFolder(String sourceFolder) {
            this.sourceFolder = sourceFolder;
            return this;
        }

        public Builder targetFolder(String targetFolder) {
            this.targetFolder = targetFolder;
            return this;
        }

        public Builder remapFolder(String remapFolder) {
            this.remapFolder = remapFolder;
            return this;
        }

        public Builder appendSuffix(String appendSuffix) {
            this.appendSuffix = appendSuffix;
            return this;
        }

        public TaskDescriptor<CvFileRemapTask> build() {
            TaskDescriptor<CvFileRemapTask> taskDescriptor = new TaskDescriptor(CvFileRemapTask.class);
            taskDescriptor.parameter(PARAM_SOURCE_FOLDER, sourceFolder);
            taskDescriptor.parameter(PARAM_TARGET_FOLDER, targetFolder);
            taskDescriptor.parameter(PARAM_REMAP_FOLDER, remapFolder);
            taskDescriptor.parameter(PARAM_APPEND_SUFFIX, appendSuffix);
            return taskDescriptor;
        }
    }

}
