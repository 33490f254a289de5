/*
 * Rewrites split feature lists so that each listed path points into the checker unified folder,
 * then writes an aggregate list of the feature files. execute resolves the three folder parameters
 * into paths and walks the feature split folder recursively through processFile. For each line of
 * each list file, processFile appends the unified folder joined with that line's file name to the
 * file at the same relative path under the checker split folder. writeAllFiles runs after the
 * walk, so its all-files.txt is not itself remapped.
 */
package com.dorsadex.nlp.uima.workflow.task.checker;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemapFeatureFileNamesForCheckerModelTask extends BaseTask {

    private static final Logger log = LoggerFactory.getLogger(RemapFeatureFileNamesForCheckerModelTask.class);

    public static final String PARAM_FEATURE_SPLIT_FOLDER = "featureSplitFolder";
    public static final String PARAM_CHECKER_SPLIT_FOLDER = "checkerSplitFolder";
    public static final String PARAM_CHECKER_UNIFIED_FOLDER = "checkerUnifiedFolder";

    @Parameter(PARAM_FEATURE_SPLIT_FOLDER)
    private String featureSplitFolder;
    @Parameter(PARAM_CHECKER_SPLIT_FOLDER)
    private String checkerSplitFolder;
    @Parameter(PARAM_CHECKER_UNIFIED_FOLDER)
    private String checkerUnifiedFolder;

    /**
     * Set in execute and read by processFile and writeAllFiles, so execute must assign them before
     * either runs.
     */
    private Path featureSplitFolderPath;
    private Path checkerSplitFolderPath;
    private Path checkerUnifiedFolderPath;

    @Override
    public void execute() {
        featureSplitFolderPath = Paths.get(featureSplitFolder);
        checkerSplitFolderPath = Paths.get(checkerSplitFolder);
        checkerUnifiedFolderPath = Paths.get(checkerUnifiedFolder);
        try (Stream<Path> files = Files.list(featureSplitFolderPath)) {
            files.forEach(this::processFile);
        } catch (IOException e) {
            // Any listing or read error aborts the task unchecked, and writeAllFiles is then never
            // reached.
            throw new IllegalArgumentException(e);
        }

        writeAllFiles();
    }

    private void writeAllFiles() {
        // The features folder is a sibling of the feature split folder, e.g. split folder
        // /data/split gives /data/features.
        Path featuresFolder = Paths.get(featureSplitFolderPath.getParent().toString(), "/features/");
        // FalseFileFilter stops descent into subdirectories, so only visible files directly in the
        // features folder are collected.
        Collection<File> feFiles =
                FileUtils.listFiles(featuresFolder.toFile(), HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        // Every ".gz" occurrence in the absolute path is removed, e.g. /data/features/doc1.xmi.gz
        // becomes /data/features/doc1.xmi.
        List<String> featureFileNames = feFiles.stream().map(file -> file.getAbsolutePath().replace(".gz", ""))
                .collect(Collectors.toList());
        // The seed is null when getAsLong yields an empty Optional for randomSeed.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            AutoMlFileUtils.writeFilePaths(featureSplitFolderPath.resolve("all-files.txt").toFile(), featureFileNames,
                    seed);
        } catch (IOException e) {
            // A failed aggregate write is only logged, so the task still completes.
            log.warn("Feature file names from {} cannot be aggregated to single file", featuresFolder);
        }
    }

    private void processFile(Path featureListPath) {
        try {
            if (featureListPath.toFile().isDirectory()) {
                try (Stream<Path> files = Files.list(featureListPath)) {
                    files.forEach(this::processFile);
                }
            } else {
                // Keeps the part below the split folder, e.g. /a/split/fold1/trainSet.txt under
                // /a/split gives fold1/trainSet.txt, written to the same relative place under the
                // checker split folder.
                Path relativePath = featureListPath
                        .subpath(featureSplitFolderPath.getNameCount(), featureListPath.getNameCount());
                Path outputPath = checkerSplitFolderPath.resolve(relativePath);
                try (BufferedReader bufferedReader = Files.newBufferedReader(featureListPath)) {
                    bufferedReader.lines().forEach(line -> {
                        Path featuresPath = Paths.get(line);
                        // Only the file name is kept, e.g. /x/features/doc1.xmi becomes
                        // /b/unified/doc1.xmi.
                        String content = checkerUnifiedFolderPath.resolve(featuresPath.getFileName()).toString();
                        writePath(outputPath, content);
                    });
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void writePath(Path outputPath, String content) {
        try {
            // Appends, so rerunning into an existing checker split folder repeats entries; Commons
            // IO creates missing parent folders for the mirrored subpaths.
            FileUtils.writeStringToFile(outputPath.toFile(), content + "\n", StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            // A failed write drops only that one line; processing continues.
            log.warn("Cannot parse split FE file.", e);
        }
    }

    public static class Descriptor extends TaskDescriptor<RemapFeatureFileNamesForCheckerModelTask> {
        public Descriptor() {
            super(RemapFeatureFileNamesForCheckerModelTask.class);
        }

        public Descriptor parameter(String name, String value) {
            // The cast keeps chained builder calls typed as Descriptor.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor featuresSplitFolder(String featuresSplitFolder) {
            return parameter(PARAM_FEATURE_SPLIT_FOLDER, featuresSplitFolder);
        }

        public Descriptor checkerSplitFolder(String checkerSplitFolder) {
            return parameter(PARAM_CHECKER_SPLIT_FOLDER, checkerSplitFolder);
        }

        public Descriptor checkerUnifiedFolder(String checkerUnifiedFolder) {
            return parameter(PARAM_CHECKER_UNIFIED_FOLDER, checkerUnifiedFolder);
        }
    }
}
