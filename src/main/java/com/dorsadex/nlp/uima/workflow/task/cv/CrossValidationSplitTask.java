/*
 * Splits a set of document paths into cross-validation folds and writes each fold's train and test
 * lists to disk. init wipes and recreates the output folder. execute then reads the paths from a
 * directory listing or an index file and rejects inputs that are too small. It draws numFolds sub
 * samples, writes fold<N>/trainSet.txt from all other sub samples, then fold<N>/testSet.txt from
 * that fold's own sub sample plus any untagged documents, and optionally all-files.txt. The train
 * step must run before the test step, because only the train step creates the fold folders.
 */
package com.dorsadex.nlp.uima.workflow.task.cv;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.SubSampleUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossValidationSplitTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_INPUT_FOLDER = "inputFolder";
    public static final String PARAM_OUTPUT_FOLDER = "splitOutputFolder";
    public static final String PARAM_NUM_FOLDS = "numFolds";
    public static final String PARAM_SAVE_GLOBAL_FILE = "saveGlobalFile";

    public static final String PARAM_USE_BOOTSTRAP = "useBootstrap";

    /**
     * Raised by checkFilesCount when fewer than numFolds * 2 paths are found.
     */
    private static final String ERROR_NOT_ENOUGH_FILES = "Not enough input files. Number of feature files must be greater than number of folds * 2";


    @Parameter(PARAM_INPUT_FOLDER)
    protected String inputFolder = null;
    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputBaseFolder = null;
    /**
     * Used both as the number of sub samples requested and as the number of foldN folders written;
     * defaults to 5.
     */
    @Parameter(PARAM_NUM_FOLDS)
    protected int numFolds = 5;

    @Parameter(PARAM_SAVE_GLOBAL_FILE)
    protected boolean saveGlobalFile = true;

    /**
     * Chooses the sub sampling strategy in selectSubSamples; false unless the parameter sets it.
     */
    @Parameter(PARAM_USE_BOOTSTRAP)
    protected boolean bootstrapMode;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // Deletes any existing output folder before recreating it, so fold folders or files from
        // an earlier run with more folds do not survive.
        createFolder(Paths.get(outputBaseFolder));
    }

    public void execute() {
        try {
            logger.info("Split file from {} to {}", inputFolder, outputBaseFolder);

            List<String> files = getFilePaths();
            checkFilesCount(files.size());

            // The same sub sample lists feed all three writers; writeTestSubSamplesToFolds copies
            // them before adding untagged documents, so the global file only holds sub sampled
            // paths.
            List<List<String>> subSamples = selectSubSamples(files);
            // Must come before the test step, because it creates the foldN folders that
            // testSet.txt is written into.
            writeTrainSubSamplesToFolds(subSamples);
            writeTestSubSamplesToFolds(subSamples);
            if (saveGlobalFile) {
                writeGlobalFile(subSamples);
            }

        } catch (Exception e){
            // Every failure, including SdkExceptions thrown by the helpers, is wrapped in a new
            // SdkException.
            throw new SdkException(e);
        }
    }

    /**
     * inputFolder may be a directory, whose visible files in visible subfolders are listed with
     * the optional randomSeed parameter, or an index file with one path per line, returned as
     * read.
     */
    protected List<String> getFilePaths() {
        File inputFolderFile = new File(inputFolder);
        if (inputFolderFile.isDirectory()) {
            AutoMlFileUtils.FileAndDirIOFilters fileAndDirIOFilters = AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(
                    HiddenFileFilter.VISIBLE, HiddenFileFilter.VISIBLE);
            // Builder never sets randomSeed; when params lack it the seed passed on is null.
            Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
            Collection<File> files = AutoMlFileUtils.listFiles(inputFolderFile, fileAndDirIOFilters, seed);
            return files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
        }
        try {
            // A missing path is reported before reading; SdkException is unchecked and not an
            // IOException, so it passes the catch below unchanged.
            if (!inputFolderFile.exists()) {
                throw new SdkException(new IllegalArgumentException("Cannot read from " + inputFolderFile));
            }
            return Files.readAllLines(Paths.get(inputFolder));
        } catch (IOException e) {
            throw new SdkException("Error during reading input index file " + inputFolder, e);
        }
    }

    protected void checkFilesCount(int totalFiles) {
        // Example: with numFolds 5, 10 paths pass and 9 throw.
        if (totalFiles < numFolds * 2) {
            throw new SdkException(new IllegalArgumentException(ERROR_NOT_ENOUGH_FILES));
        }
    }

    /**
     * Api of result MUST be the same:
     * each array holds selected files sub sample
     */
    protected List<List<String>> selectSubSamples(List<String> files) {
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        // Callers index the result from 0 to numFolds - 1, so either strategy must return at least
        // numFolds lists.
        return bootstrapMode ?
                SubSampleUtils.selectBlbSubSamples(files, numFolds, seed) :
                SubSampleUtils.selectEqualSubSamples(files, numFolds);
    }

    protected void writeTrainSubSamplesToFolds(List<List<String>> foldLines) {
        try {
            Path outputPath = Paths.get(outputBaseFolder);
            // Fold i, written to folder fold<i+1>, trains on every sub sample except sub sample i;
            // with 3 folds, fold1 gets sub samples 1 and 2, fold2 gets 0 and 2, and fold3 gets 0
            // and 1.
            for (int i = 0; i < numFolds; i++) {
                Path targetFolder = outputPath.resolve(String.format("fold%d", i + 1));
                // The folder is recreated empty here, so the appending writes below start from an
                // empty trainSet.txt.
                createFolder(targetFolder);
                Path foldTrainSet = targetFolder.resolve("trainSet.txt");
                if (numFolds > 1) {
                    for (int j = 0; j < numFolds; j++) {
                        if (i != j) {
                            // APPEND is needed because several sub samples are written into the
                            // same file one after another.
                            Files.write(foldTrainSet,
                                    foldLines.get(j),
                                    StandardCharsets.UTF_8,
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.APPEND);
                        }
                    }
                } else {
                    // With a single fold nothing can be held out, so sub sample 0 becomes the
                    // train set; the test step writes the same sub sample as the test set.
                    Files.write(foldTrainSet,
                            foldLines.get(0),
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE);
                }
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    protected void writeTestSubSamplesToFolds(List<List<String>> foldLines) {
        try {
            Path outputPath = Paths.get(outputBaseFolder);
            //add docs without gold values to test sets
            List<List<String>> testFoldLines = new ArrayList<>();
            // Copies each fold's list so that adding untagged documents leaves the caller's lists
            // unchanged, since writeGlobalFile uses those lists afterwards.
            for (List<String> fold : foldLines) {
                testFoldLines.add(new ArrayList<>(fold));
            }
            List<String> docsWithoutTag = getDocsWithoutTag(testFoldLines);
            // Untagged documents are dealt round-robin from the last fold backwards, and floorMod
            // wraps negative indexes; with 3 folds and 4 documents the indexes are 2, 1, 0 and
            // -1→2, giving fold3, fold2, fold1, fold3.
            int foldIndex = numFolds;
            for (String docWithoutTag : docsWithoutTag) {
                foldIndex--;
                testFoldLines.get(Math.floorMod(foldIndex, numFolds)).add(docWithoutTag);
            }

            for (int i = 0; i < numFolds; i++) {
                Path targetFolder = outputPath.resolve(String.format("fold%d", i + 1));
                Path testSetFile = targetFolder.resolve("testSet.txt");

                // No folder is created here; fold<i+1> must already exist from
                // writeTrainSubSamplesToFolds.
                Files.write(testSetFile,
                        testFoldLines.get(i),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE);
            }
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Deletes the folder and all its contents first, so callers get an empty directory; missing
     * parent folders are created as well.
     */
    protected void createFolder(Path targetFolder) {
        try {
            AutoMlFileUtils.deleteFolderIfExists(targetFolder.toFile());
            Files.createDirectories(targetFolder);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    protected void writeGlobalFile(List<List<String>> subSamples) {
        // Collecting into a Set drops paths that appear in more than one sub sample.
        Set<String> files = subSamples.stream().flatMap(Collection::stream).collect(Collectors.toSet());
        File globalFile = new File(outputBaseFolder, "all-files.txt");
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            AutoMlFileUtils.writeFilePaths(globalFile, files, seed);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private List<String> getDocsWithoutTag(List<List<String>> subSamples) {
        // The _all index is looked up next to inputFolder, in the same parent directory, not
        // inside it.
        Path allDocFilePath = Paths.get(inputFolder).resolveSibling("_all");
        try {
            List<String> allDocs = Files.readAllLines(allDocFilePath);
            // Removes every path found in any sub sample by exact string match, so what remains is
            // the documents that were not sub sampled; a path written in a different form in _all
            // is not matched.
            allDocs.removeAll(subSamples.stream().flatMap(Collection::stream).collect(Collectors.toList()));
            return allDocs;
        } catch (Exception e) {
            logger.info("Can not get documents without tags {}", allDocFilePath);
            return Collections.emptyList();
        }
    }

    /**
     * T is the concrete builder type, so chained setters in subclasses return the subclass; C is
     * the task type the descriptor is built for.
     */
    public static class Builder<T extends Builder, C extends CrossValidationSplitTask> {
        protected String inputFolder = null;
        protected String outputBaseFolder = null;
        protected int numFolds = 5;

        protected boolean saveGlobalFile = true;

        protected boolean bootstrapMode;

        public T inputFolder(String inputFolder) {
            this.inputFolder = inputFolder;
            return (T) this;
        }

        public T outputBaseFolder(String outputBaseFolder) {
            this.outputBaseFolder = outputBaseFolder;
            return (T) this;
        }

        public T numFolds(int numFolds) {
            this.numFolds = numFolds;
            return (T) this;
        }

        public T saveGlobalFile(boolean saveGlobalFile) {
            this.saveGlobalFile = saveGlobalFile;
            return (T) this;
        }

        public T bootStrapMode(boolean bootstrapMode) {
            this.bootstrapMode = bootstrapMode;
            return (T) this;
        }

        /**
         * Subclasses override this to build a descriptor for their own task class; the double cast
         * only adapts the generic type.
         */
        protected Class<C> getTaskClass() {
            return (Class<C>) (Class) CrossValidationSplitTask.class;
        }

        /**
         * Every value is stored as a string, with numbers and booleans converted by
         * String.valueOf; the builder defaults match the task's field defaults.
         */
        public TaskDescriptor<C> build() {
            TaskDescriptor<C> taskDescriptor = new TaskDescriptor(getTaskClass());
            taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
            taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputBaseFolder);
            taskDescriptor.parameter(PARAM_NUM_FOLDS, String.valueOf(numFolds));
            taskDescriptor.parameter(PARAM_SAVE_GLOBAL_FILE, String.valueOf(saveGlobalFile));
            taskDescriptor.parameter(PARAM_USE_BOOTSTRAP, String.valueOf(bootstrapMode));
            return taskDescriptor;
        }
    }
}
