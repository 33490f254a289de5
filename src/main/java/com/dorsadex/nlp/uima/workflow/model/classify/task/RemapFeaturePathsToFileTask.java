/*
 * Lists the visible files directly inside one folder and passes their absolute paths, with an
 * optional seed, to AutoMlFileUtils.writeFilePaths, which writes them to a target file. Both paths
 * are injected parameters that the nested Descriptor sets under the same keys.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the absolute paths of the visible files found directly inside featureFolder to
 * featurePathsFile, one list per run.
 */
public class RemapFeaturePathsToFileTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_FEATURE_FOLDER = "featureFolder";
    private static final String PARAM_FEATURE_PATHS_FILE = "featurePathsFile";

    @Parameter(PARAM_FEATURE_FOLDER)
    private String featureFolder;

    @Parameter(PARAM_FEATURE_PATHS_FILE)
    private String featurePathsFile;

    @Override
    public void execute() {
        // FalseFileFilter as the directory filter turns off recursion. Files inside subfolders are
        // never listed.
        Collection<File> feFiles = FileUtils.listFiles(
                Paths.get(featureFolder).toFile(),
                HiddenFileFilter.VISIBLE,
                FalseFileFilter.INSTANCE);

        // The paths keep the order listFiles returns them in, since no sort is applied here.
        List<String> featureFileNames = feFiles.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
        // If getAsLong yields an empty Optional, the seed handed to writeFilePaths is null.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        try {
            AutoMlFileUtils.writeFilePaths(Paths.get(featurePathsFile).toFile(),
                    featureFileNames, seed);
        } catch (IOException e) {
            // A write failure stops the task, so later steps do not run with whatever
            // featurePathsFile holds, or without it.
            throw new UncheckedIOException("Feature file names cannot be aggregated to single file", e);
        }
    }

    public static class Descriptor extends TaskDescriptor<RemapFeaturePathsToFileTask> {
        public Descriptor() {
            super(RemapFeaturePathsToFileTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            // Narrowing the return type lets featureFolder and featurePathsFile chain after a
            // generic parameter call.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor featureFolder(String featureFolder) {
            return parameter(PARAM_FEATURE_FOLDER, featureFolder);
        }

        /**
         * The value is stored under the featurePathsFile key, which becomes the output file path
         * in execute.
         */
        public Descriptor featurePathsFile(String featurePathFile) {
            return parameter(PARAM_FEATURE_PATHS_FILE, featurePathFile);
        }
    }

}
